/*
 * Drives a connection through a chain of pluggable states. start hands the provider's callbacks to
 * connectionProviderDelegate, installs the initial state and starts the provider. Each callback is
 * forwarded to the current State, and the State it returns becomes current through
 * transitionToState. A null return ends the machine: the provider is detached, isStarted is
 * cleared and the Delegate hears stateMachineStopped. stop only calls the provider's stop and
 * leaves the machine started until some state callback returns null.
 */
package com.fenrato.testing.executionagent.service.common;

import android.content.Context;
import android.util.Log;

import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;

public class StateMachine {
	
	/**
	 * Each event method returns the next state. Returning the same instance keeps it without
	 * endState or beginState, and returning null stops the machine.
	 */
	public static interface State {
		
		public void setStateMachine(StateMachine stateMachine);
		
		public void beginState(ConnectionProvider provider);
		public void endState(ConnectionProvider provider);
		
		public State connected(ConnectionProvider connectionProvider);
		public State messageReceived(ConnectionProvider connectionProvider, String message);
		public State disconnected(ConnectionProvider connectionProvider);
		public State disconnectedWithFailure(ConnectionProvider connectionProvider, ConnectionProvider.ConnectionProviderError error);
		
		public State stopping(ConnectionProvider connectionProvider);
		public State stopped(ConnectionProvider connectionProvider);
	}
	
	public static interface Delegate {
		
		public void stateMachineStopped(StateMachine stateMachine, ConnectionProvider connectionProvider);
	}
	
	private static final String TAG = "StateMachine";

	private Context           context;
	private State             state;
	private Delegate          delegate;
	private ConnectionProvider provider;
	/**
	 * Set by start and cleared only when a transition reaches a null state.
	 */
	private boolean           isStarted  = false;

	public StateMachine(Context context) {
		
		this.context = context;
	}
	
	public Context getContext() {
		
		return this.context;
	}
	
	public State getState() {
		
		return this.state;
	}
	
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	public boolean isStarted() {
		return this.isStarted;
	}
	
	public void start(ConnectionProvider provider, State initialState) {
		
		// A second start is ignored and keeps the first provider and state.
		if (this.isStarted == true) {
			Log.i(TAG, "StateMachine is already started.");
			return;
		}
		
		this.provider = provider;
		// The provider's delegate and the current state are set before provider.start, so
		// callbacks fired once the provider runs find a state to forward to.
		this.provider.setDelegate(this.connectionProviderDelegate);
		
		this.state = initialState;
		// The initial state is attached but beginState is not called for it.
		this.state.setStateMachine(this);
		
		this.provider.start();
		
		this.isStarted = true;
	}
	
	public void stop() {
		
		if (this.isStarted == false) {
			Log.i(TAG, "StateMachine is already stopped.");
			return;
		}
	
		// Neither state nor isStarted changes here.
		this.provider.stop();
	}
	
	public void transitionToState(State newState) {
		
		// The comparison is by identity, so a state that returns itself keeps running without
		// being ended and begun again.
		if (this.state == newState)
			return;
		
		if (this.state != null) {
			// endState runs while the old state still has its machine, then it is detached.
			this.state.endState(this.provider);
			this.state.setStateMachine(null);
			this.state = null;
		}
		
		this.state = newState;
		
		if (this.state != null) {
			this.state.setStateMachine(this);
			// Attached first, so beginState can already reach the machine, for example when state
			// A returns B: A ends, A detaches, B attaches, B begins.
			this.state.beginState(this.provider);
		}
		else {
			// equal to stop() of machine
			ConnectionProvider provider = this.provider;
			// The provider is kept in a local because the field is cleared before the delegate is
			// told, and its delegate is removed so no further callbacks reach the machine.
			provider.setDelegate(null);
			this.provider = null;
			this.isStarted = false;
			if (this.delegate != null)
				this.delegate.stateMachineStopped(this, provider);
		}
	}
	
	/**
	 * Every callback is ignored while no state is current.
	 */
	ConnectionProvider.ConnectionProviderDelegate connectionProviderDelegate = new ConnectionProvider.ConnectionProviderDelegate() {		
		@Override
		public void connected(ConnectionProvider connectionProvider) {
			if (StateMachine.this.state != null)
				StateMachine.this.transitionToState(StateMachine.this.state.connected(connectionProvider));
		}
		
		@Override
		public void messageReceived(ConnectionProvider connectionProvider, String message) {
			if (StateMachine.this.state != null)
				StateMachine.this.transitionToState(StateMachine.this.state.messageReceived(connectionProvider, message));
			
		}
		
		@Override
		public void disconnected(ConnectionProvider connectionProvider) {
			if (StateMachine.this.state != null)
				StateMachine.this.transitionToState(StateMachine.this.state.disconnected(connectionProvider));	
		}

		@Override
		public void disconnectedWithFailure(ConnectionProvider connectionProvider, ConnectionProvider.ConnectionProviderError error) {
			if (StateMachine.this.state != null)
				StateMachine.this.transitionToState(StateMachine.this.state.disconnectedWithFailure(connectionProvider, error));
		}

		@Override
		public void stopping(ConnectionProvider connectionProvider) {
			if (StateMachine.this.state != null)
				StateMachine.this.transitionToState(StateMachine.this.state.stopping(connectionProvider));			
		}

		@Override
		public void stopped(ConnectionProvider connectionProvider) {
			if (StateMachine.this.state != null)
				StateMachine.this.transitionToState(StateMachine.this.state.stopped(connectionProvider));
		}
	};
}

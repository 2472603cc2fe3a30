/*
 * Gives each service test a freshly created agent whose sockets server listens on 8082, plus a
 * list of its status and error broadcasts that starts empty. tearDown stops the agent and destroys
 * it so the next test can bind the port again.
 */
package com.fenrato.testing.executionagent.service;

import static com.fenrato.testing.executionagent.AgentTestSupport.awaitListening;
import static com.fenrato.testing.executionagent.AgentTestSupport.record;
import static com.fenrato.testing.executionagent.AgentTestSupport.stopAgent;

import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Creates the agent's service, listening on 8082, for each test, recording its status and error broadcasts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentServiceTestBase {

    protected ServiceController<RemoteAutomationService> controller;
    protected RemoteAutomationService service;
    protected List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildService(RemoteAutomationService.class);
        // Recording starts before create so no broadcast from start-up is lost; awaitListening
        // then clears those.
        broadcasts = record(RuntimeEnvironment.getApplication(), RemoteAutomationService.AUTOMATION_CONNECTION_STATUS_CHANGED,
                RemoteAutomationService.AUTOMATION_ERROR_OCCURRED);
        service = controller.create().get();
        awaitListening(8082, broadcasts);
    }

    @After
    public void tearDown() {
        stopAgent(service);
        controller.destroy();
    }

    protected Intent last() {
        // The most recent broadcast; fails on an empty list.
        return broadcasts.get(broadcasts.size() - 1);
    }
}

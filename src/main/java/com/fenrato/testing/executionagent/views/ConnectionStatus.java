/*
 * A compound view that inflates its own layout and shows a connection state by swapping the
 * background of an inner layout and spinning an overlay image while connecting. setMode picks the
 * pair of drawables (USB or Wi-Fi) used for the connecting and connected states, and setStatus
 * applies one of them, or a fixed disconnected drawable, and starts or stops the spin. Mode must
 * be set before status, because setStatus reads the resource ids that setMode stores; init keeps
 * that order when it reads XML attributes.
 */
package com.fenrato.testing.executionagent.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenrato.testing.executionagent.R;

public class ConnectionStatus extends RelativeLayout {

    private RelativeLayout connectionStatusLayout;
    private ImageView connectingBase;
    /**
     * Drawable ids chosen by setMode and read by setStatus; they stay 0 until setMode runs.
     */
    private int connectingResource;
    private int connectedResource;

    public enum Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    public enum Mode {
        WIFI,
        USB
    }

    /**
     * Every constructor assigns this before calling init, because init inflates the layout through
     * it.
     */
    LayoutInflater mInflater;

    public ConnectionStatus(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init(context, null, 0);
    }

    public ConnectionStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init(context, attrs, 0);
    }

    public ConnectionStatus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInflater = LayoutInflater.from(context);
        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Attaching to this view makes the inflated children part of it, so the findViewById calls
        // below can find them.
        mInflater.inflate(R.layout.connectionstatus, this, true);
        connectingBase = findViewById(R.id.connectingBase);
        connectionStatusLayout = findViewById(R.id.connectionStatusLayout);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.ConnectionStatus,
                    0, 0);

            try {
                // Attribute values are used as indexes into the enum constants in declaration
                // order, with 0 when the attribute is absent: mode 1 gives USB, and status 2 gives
                // CONNECTED. A value past the last constant throws ArrayIndexOutOfBoundsException.
                int mode = a.getInt(R.styleable.ConnectionStatus_mode, 0);
                int status = a.getInt(R.styleable.ConnectionStatus_status, 0);
                this.setMode(Mode.values()[mode]);
                this.setStatus(Status.values()[status]);
            } finally {
                // Recycling in finally returns the TypedArray even if reading or applying the
                // attributes throws.
                a.recycle();
            }
        }
    }

    private void startConnectingAnimation() {
        connectingBase.setVisibility(View.VISIBLE);
        // Pivots of 0.5 relative to self turn the image around its own center through a full 360
        // degrees.
        Animation rotateAnimation = new RotateAnimation(
                0.0f,
                360.0f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        // Repeating forever with a linear interpolator and 3000 ms per cycle gives a steady speed
        // of one turn every 3 seconds until clearAnimation is called.
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnimation.setDuration(3000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        connectingBase.startAnimation(rotateAnimation);
    }

    private void stopConnectingAnimation() {
        // INVISIBLE hides the image but keeps its space in the layout, so the view's size does not
        // change between states.
        connectingBase.setVisibility(View.INVISIBLE);
        connectingBase.clearAnimation();
    }

    public void setMode(Mode mode) {
        switch (mode) {
            case USB:
                this.connectingResource = R.drawable.ic_usb_connecting;
                this.connectedResource = R.drawable.ic_usb_connected;
                break;
            case WIFI:
                this.connectingResource = R.drawable.ic_wifi_connecting;
                this.connectedResource = R.drawable.ic_wifi_connected;
                break;
        }
    }

    public void setStatus(Status status) {
        switch (status) {
            case DISCONNECTED:
                // The disconnected drawable is the same in both modes, so this state does not
                // depend on setMode.
                connectionStatusLayout.setBackgroundResource(R.drawable.ic_disconnected);
                stopConnectingAnimation();
                break;
            case CONNECTING:
                connectionStatusLayout.setBackgroundResource(this.connectingResource);
                startConnectingAnimation();
                break;
            case CONNECTED:
                connectionStatusLayout.setBackgroundResource(this.connectedResource);
                stopConnectingAnimation();
                break;
        }
    }
}

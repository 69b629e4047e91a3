/*
 * Adds a share drawer to signed-in screens. onCreate inflates a SlidingDrawer, pins it to the
 * bottom of the content area, routes every icon and label tap through one listener, and puts a
 * toggle button in the action bar. Each share tap first closes the drawer if it is open, then
 * calls an empty protected hook that subclasses override to do the actual sharing. The Back key
 * closes an open drawer before normal back handling runs.
 */
package com.elravex.inzonata.ro.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.elravex.inzonata.ro.R;

public class AuthShareBaseActivity extends AuthBaseActivity {

    /**
     * Created in onCreate and read by every handler afterwards, so those handlers assume onCreate
     * has completed.
     */
    private SlidingDrawer mShareSlidingDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs the session check first; the drawer below is still built even when that check has
        // started the login screen and finished this one.
        super.onCreate(savedInstanceState);

        // Share the app
        mShareSlidingDrawer = (SlidingDrawer) getLayoutInflater().inflate(R.layout.view_share_sliding_drawer, null);

        // The drawer is inflated with no parent, so the layout params set below decide where it
        // goes; its title view is then made visible and given the share text.
        TextView shareSlidingDrawerTitle = (TextView) mShareSlidingDrawer.findViewById(R.id.text_title);
        shareSlidingDrawerTitle.setVisibility(View.VISIBLE);
        shareSlidingDrawerTitle.setText(R.string.KShareApp);

        // Full width and its own height, aligned to the parent's bottom edge so the drawer sits at
        // the foot of the screen.
        RelativeLayout.LayoutParams shareSlidingDrawerLayoutParams = new RelativeLayout.LayoutParams( //
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shareSlidingDrawerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Requires a RelativeLayout with id container_content_area to be in the view hierarchy
        // already; if it is missing, addView throws a NullPointerException.
        final RelativeLayout contentAreaLayout = (RelativeLayout) findViewById(R.id.container_content_area);
        contentAreaLayout.addView(mShareSlidingDrawer, shareSlidingDrawerLayoutParams);

        // One listener serves every target: the icon and text ids of a channel map to the same
        // handler, and the cancel button only animates the drawer shut.
        final View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final int viewId = view.getId();
                switch (viewId) {
                    case R.id.image_share_email:
                    case R.id.text_share_email:
                        onEmailShareButtonPressed();
                        break;
                    case R.id.image_share_sms:
                    case R.id.text_share_sms:
                        onSMSShareButtonPressed();
                        break;
                    case R.id.image_share_whatsapp:
                    case R.id.text_share_whatsapp:
                        onWhatsAppShareButtonPressed();
                        break;
                    case R.id.image_share_facebook:
                    case R.id.text_share_facebook:
                        onFacebookShareButtonPressed();
                        break;
                    case R.id.image_share_twitter:
                    case R.id.text_share_twitter:
                        onTwitterShareButtonPressed();
                        break;
                    case R.id.image_share_yahoo:
                    case R.id.text_share_yahoo:
                        onYahooShareButtonPressed();
                        break;
                    case R.id.button_share_cancel:
                        mShareSlidingDrawer.animateClose();
                        break;
                }
            }
        };

        // Each channel has two tappable views, the image and the label, and both are wired to the
        // shared listener.
        mShareSlidingDrawer.findViewById(R.id.image_share_email).setOnClickListener(shareClickListener);
        mShareSlidingDrawer.findViewById(R.id.text_share_email).setOnClickListener(shareClickListener);
        mShareSlidingDrawer.findViewById(R.id.image_share_sms).setOnClickListener(shareClickListener);
        mShareSlidingDrawer.findViewById(R.id.text_share_sms).setOnClickListener(shareClickListener);
        mShareSlidingDrawer.findViewById(R.id.image_share_whatsapp).setOnClickListener(shareClickListener);
        mShareSlidingDrawer.findViewById(R.id.text_share_whatsapp).setOnClickListener(shareClickListener);
        mShareSlidingDrawer.findViewById(R.id.image_share_facebook).setOnClickListener(shareClickListener);
        mShareSlidingDrawer.findViewById(R.id.text_share_facebook).setOnClickListener(shareClickListener);
        mShareSlidingDrawer.findViewById(R.id.image_share_twitter).setOnClickListener(shareClickListener);
        mShareSlidingDrawer.findViewById(R.id.text_share_twitter).setOnClickListener(shareClickListener);
        mShareSlidingDrawer.findViewById(R.id.image_share_yahoo).setOnClickListener(shareClickListener);
        mShareSlidingDrawer.findViewById(R.id.text_share_yahoo).setOnClickListener(shareClickListener);
        mShareSlidingDrawer.findViewById(R.id.button_share_cancel).setOnClickListener(shareClickListener);

        // Add Share button to Action Bar
        View shareButton = getLayoutInflater().inflate(R.layout.view_button_share, null);
        // toggle() opens a closed drawer and closes an open one immediately, without animation.
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                mShareSlidingDrawer.toggle();
            }
        });
        // Passes the share button to setActionBarContent from the base class.
        setActionBarContent(shareButton);
    }

    /**
     * Closes the drawer with animation before dispatching, so it does not stay open over whatever
     * the share hook shows; the same pattern repeats for every channel below.
     */
    private final void onEmailShareButtonPressed() {

        if (mShareSlidingDrawer.isOpened()) {

            mShareSlidingDrawer.animateClose();
        }

        onEmailShare();
    }

    private final void onSMSShareButtonPressed() {

        if (mShareSlidingDrawer.isOpened()) {

            mShareSlidingDrawer.animateClose();
        }

        onSMSShare();
    }

    private final void onWhatsAppShareButtonPressed() {

        if (mShareSlidingDrawer.isOpened()) {

            mShareSlidingDrawer.animateClose();
        }

        onWhatsAppShare();
    }

    private final void onFacebookShareButtonPressed() {

        if (mShareSlidingDrawer.isOpened()) {

            mShareSlidingDrawer.animateClose();
        }

        onFacebookShare();
    }

    private final void onTwitterShareButtonPressed() {

        if (mShareSlidingDrawer.isOpened()) {

            mShareSlidingDrawer.animateClose();
        }

        onTwitterShare();
    }

    private final void onYahooShareButtonPressed() {

        if (mShareSlidingDrawer.isOpened()) {

            mShareSlidingDrawer.animateClose();
        }

        onYahooShare();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open drawer; only a press made while the drawer is closed
        // reaches the default behaviour.
        if (mShareSlidingDrawer.isOpened()) {

            mShareSlidingDrawer.animateClose();

        } else {

            super.onBackPressed();
        }
    }

    /**
     * The default does nothing, so tapping a channel whose hook is not overridden only closes the
     * drawer.
     */
    protected void onEmailShare() {

        // Subclasses will implement this method instead
    }

    protected void onSMSShare() {

        // Subclasses will implement this method instead
    }

    protected void onWhatsAppShare() {

        // Subclasses will implement this method instead
    }

    protected void onFacebookShare() {

        // Subclasses will implement this method instead
    }

    protected void onTwitterShare() {

        // Subclasses will implement this method instead
    }

    protected void onYahooShare() {

        // Subclasses will implement this method instead
    }
}

/*
 * Adds a share drawer, pinned to the bottom of the content area, to any activity built on
 * BaseActivity, plus an action bar button that opens and closes it. onCreate inflates the drawer,
 * attaches it to the container_content_area view, and sends clicks on each target's icon and label
 * through one listener to a private handler per target. Each handler closes the drawer if it is
 * open and then calls a protected hook that does nothing here, so subclasses supply the real
 * sharing by overriding those hooks. The back key closes an open drawer before it lets the
 * activity go.
 */
package com.elravex.inzonata.ro.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.elravex.inzonata.ro.R;

public class ShareBaseActivity extends BaseActivity
{
    /**
     * Created in onCreate and used by the click listeners, the per-target handlers and
     * onBackPressed, so all of them depend on onCreate having run first.
     */
    private SlidingDrawer mShareSlidingDrawer;

    @Override
    protected void onCreate(final Bundle state)
    {
        // super.onCreate must run first because container_content_area is looked up below; if that
        // lookup returned null, addView would throw.
        super.onCreate(state);
        
        // Inflated with a null parent, so the layout's root gets no layout params from the XML;
        // the RelativeLayout params built below set its width, height and position instead.
        mShareSlidingDrawer = (SlidingDrawer)getLayoutInflater().inflate(R.layout.view_share_sliding_drawer, null);
        
        final TextView shareSlidingDrawerTitle = (TextView)mShareSlidingDrawer.findViewById(R.id.text_title);
        // Made visible and given the share-app title here, whatever visibility the layout file
        // gives it.
        shareSlidingDrawerTitle.setVisibility(View.VISIBLE);
        shareSlidingDrawerTitle.setText(R.string.KShareApp);
        
        final RelativeLayout.LayoutParams shareSlidingDrawerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Full width, height taken from the content, aligned to the parent's bottom edge so the
        // drawer sits at the foot of the content area.
        shareSlidingDrawerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        final RelativeLayout contentAreaLayout = (RelativeLayout)findViewById(R.id.container_content_area);
        // The content area is cast to RelativeLayout above, so the ALIGN_PARENT_BOTTOM rule takes
        // effect; a container of another type would throw ClassCastException at the cast.
        contentAreaLayout.addView(mShareSlidingDrawer, shareSlidingDrawerLayoutParams);
        
        // One listener serves every target, and icon and label ids share a case, so tapping either
        // one has the same effect. Ids not listed in the switch are ignored.
        final View.OnClickListener shareClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                final int viewId = view.getId();
                
                switch (viewId)
                {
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
                    // Cancel only closes the drawer and calls no share hook.
                    case R.id.button_share_cancel:
                        mShareSlidingDrawer.animateClose();
                        break;
                }
            }
        };
        
        // Both the icon and the label of each target get the listener; a view missing from the
        // drawer layout would make findViewById return null and throw here.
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
        
        // Inflated without a parent and handed to BaseActivity's setActionBarContent; every tap
        // flips the drawer between open and closed.
        final View shareButton = getLayoutInflater().inflate(R.layout.view_button_share, null);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // toggle() switches state at once, unlike the animated close used everywhere else
                // in this class.
                mShareSlidingDrawer.toggle();
            }
        });
        
        setActionBarContent(shareButton);
    }
    
    /**
     * Each handler below keeps the same order: close the drawer if it is open, then call the
     * matching hook, so the drawer is already closing when the subclass starts a share. The
     * isOpened check skips the close animation when the drawer is already shut.
     */
    private final void onEmailShareButtonPressed()
    {
        if( mShareSlidingDrawer.isOpened() )
        {
            mShareSlidingDrawer.animateClose();         
        }
        // Called whether or not the drawer was open, so each tap runs the hook exactly once.
        onEmailShare();
    }

    private final void onSMSShareButtonPressed()
    {         
        if( mShareSlidingDrawer.isOpened() )
        {
            mShareSlidingDrawer.animateClose();         
        }
        onSMSShare();
    }
    
    private final void onWhatsAppShareButtonPressed()
    {          
        if( mShareSlidingDrawer.isOpened() )
        {
            mShareSlidingDrawer.animateClose();         
        }
        onWhatsAppShare();
    }
    
    private final void onFacebookShareButtonPressed()
    {
        if( mShareSlidingDrawer.isOpened() )
        {
            mShareSlidingDrawer.animateClose();         
        }
        onFacebookShare();
    }
    
    private final void onTwitterShareButtonPressed()
    {
        if( mShareSlidingDrawer.isOpened() )
        {
            mShareSlidingDrawer.animateClose();         
        }
        onTwitterShare();
    }
    
    private final void onYahooShareButtonPressed()
    {
        if( mShareSlidingDrawer.isOpened() )
        {
            mShareSlidingDrawer.animateClose();         
        }
        onYahooShare();
    }
    
    /**
     * Back first closes an open drawer and consumes the key press; only when the drawer is closed
     * does the base back handling run.
     */
    @Override
    public void onBackPressed()
    {
        if( mShareSlidingDrawer.isOpened() )
        {
            mShareSlidingDrawer.animateClose();         
        }
        else
        {
            super.onBackPressed();
        }
    }
        
    /**
     * These hooks do nothing here; a subclass overrides the targets it supports, and tapping a
     * target that is not overridden only closes the drawer.
     */
    protected void onEmailShare() 
    {
        // to be overridden
    }

    protected void onSMSShare() 
    {
        // to be overridden
    }

    protected void onWhatsAppShare() 
    {       
        // to be overridden        
    }

    protected void onFacebookShare() 
    {       
        // to be overridden
    }

    protected void onTwitterShare() 
    {
        // to be overridden
    }

    protected void onYahooShare() 
    {      
        // to be overridden
    }
}

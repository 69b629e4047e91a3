package com.elravex.inzonata.ro;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.elravex.inzonata.ro.activities.OffersMapActivity;

import org.junit.Test;

import stubserver.StubServer;

public class OfferListsTest extends AppTestBase
{
    @Test
    public void explore() throws Exception
    {
        final OffersMapActivity a = launch();
        final ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        for (int i = 0; i < 30; i++) { waitFor(() -> true); Thread.sleep(50); }
        System.out.println("EXPLORE current=" + pager.getCurrentItem() + " count=" + pager.getAdapter().getCount());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) System.out.println("EXPLORE tab " + i + " " + pager.getAdapter().getPageTitle(i));
        for (StubServer.Req r : StubServer.CALLS) System.out.println("EXPLORE call " + r);
        final ListView l = (ListView) a.findViewById(R.id.list_offers_exclusive);
        System.out.println("EXPLORE excl list " + l + " " + (l == null ? "" : l.getCount() + " children " + l.getChildCount()));
        pager.setCurrentItem(1);
        for (int i = 0; i < 30; i++) { waitFor(() -> true); Thread.sleep(50); }
        final ListView all = (ListView) a.findViewById(R.id.list_offers_all);
        System.out.println("EXPLORE all list " + all + " " + (all == null ? "" : all.getCount() + " children " + all.getChildCount()));
        for (StubServer.Req r : StubServer.CALLS) System.out.println("EXPLORE call " + r);
    }
}

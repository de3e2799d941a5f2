package jp.norrato.jigtwi.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends AppTest {
    @Test
    public void tabsOpen() throws Exception {
        signIn(1001);
        TabViewActivity a = Robolectric.buildActivity(TabViewActivity.class).setup().get();
        settle();
        assertNotNull(a.findViewById(R.id.homeTabButton));
        assertFalse(a.isFinishing());
    }
}

package com.garratec.pocketgps;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The texts the lists and the car screen show for headings, times and addresses. */
@RunWith(RobolectricTestRunner.class)
public class PubFuncTest {
    private static final long MINUTE = 60 * 1000L;

    @Test
    public void headingIsTheNearestOfEightDirectionsAsTheCarIconsUse() {
        assertEquals("正北", PubFunc.getDirectDescr(0));
        assertEquals("正北", PubFunc.getDirectDescr(22));
        assertEquals("东北", PubFunc.getDirectDescr(23));
        assertEquals("正东", PubFunc.getDirectDescr(90));
        assertEquals("西南", PubFunc.getDirectDescr(225));
        assertEquals("西北", PubFunc.getDirectDescr(337));
        assertEquals("正北", PubFunc.getDirectDescr(338));
        assertEquals("正南", PubFunc.getDirectDescr(540));
        assertEquals("正西", PubFunc.getDirectDescr(-90));
    }

    @Test
    public void timeTextsGoFromMinutesAgoToTheDate() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals("刚刚", PubFunc.formatHumanTimeV2(new Date(now - 20 * 1000L)));
        assertEquals("5分钟前", PubFunc.formatHumanTimeV2(new Date(now - 5 * MINUTE - 1000L)));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 8);
        yesterday.set(Calendar.MINUTE, 5);
        assertEquals("昨天 08:05", PubFunc.formatHumanTimeV2(yesterday.getTime()));
        assertEquals("2019-03-05 14:20", PubFunc.formatHumanTimeV2("2019-03-05 14:20:00"));
        // The server's receive time when it is not a time, or missing.
        assertEquals("", PubFunc.formatHumanTimeV2(""));
        assertEquals("", PubFunc.formatHumanTimeV2((String) null));

        // How long ago a car last sent, for the offline tabs; a car that never sent has no time.
        assertEquals("无上传记录", PubFunc.formatHumanTimeV3(null));
        assertEquals("2小时前", PubFunc.formatHumanTimeV3(new Date(now - 130 * MINUTE)));
        assertEquals("3天前", PubFunc.formatHumanTimeV3(new Date(now - 3 * 24 * 60 * MINUTE - MINUTE)));
    }

    @Test
    public void addressFallsBackToThePlaceholderWhenTheLookupGivesNone() {
        assertEquals("<无法获取地址...>", PubFunc.getAddrDescr(113.93, 22.54, null));
    }
}

package cn.ixtelix.niuniu.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateParserTest {

    /**
     * East of Greenwich, a message from the first minute of the local day, read later that day, shows its
     * time. The zone is picked so that its day began before the UTC day now under way and has not ended.
     */
    @Test
    public void messageFromEarlyThisMorningShowsItsTime() {
        long now = System.currentTimeMillis() / 1000;
        long sinceUtcMidnight = now % 86400;
        int offset = (int) (86400 - sinceUtcMidnight) / 2;
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone(offset * 1000, "east"));
        try {
            long localMidnight = now - sinceUtcMidnight - offset;
            assertEquals("00:00", DateParser.parseSimpleChatDate(localMidnight));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}

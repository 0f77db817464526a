/*
 * Checks the rules the dynamic password rests on, without screens: the app's TOTP against RFC 6238
 * SHA-1 vectors, the ticks DynamicPwdService posts on the EventBus, and TimeUtils' day count and
 * parsing. The service test registers this object on the bus, so every DynamicPwdServiceEvent
 * lands in events. lastTick then reads the newest progress data from there.
 */
package com.lantalin.secure;

import com.lantalin.secure.app.event.DynamicPwdServiceEvent;
import com.lantalin.secure.app.manager.ServerTimeManager;
import com.lantalin.secure.app.service.DynamicPwdService;
import com.lantalin.secure.utils.TOTP;
import com.lantalin.secure.utils.TimeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the dynamic password rests on.
 */
public class PasswordRulesTest extends AppTestBase {

    /**
     * The hex key from which every expected code below is computed.
     */
    private static final String SEED = "3132333435363738393031323334353637383930";

    /**
     * onEvent fills it on the posting thread. Only the service test registers, and AppTestBase
     * drops the bus afterwards.
     */
    private final List<DynamicPwdServiceEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(DynamicPwdServiceEvent event) {
        events.add(event);
    }

    /**
     * RFC 6238's HmacSHA1 vectors, at 8 digits and cut to 6; the counter is hex and is padded.
     */
    @Test
    public void totpMatchesTheRfcVectorsAndPadsWithZeros() {
        // The step is passed as hex. 59 / 30 is 1, so the counter string is just 1. 1111111109 /
        // 30 is 37037036, seven hex digits 23523ec. Both must be padded to a full counter.
        assertEquals("94287082", TOTP.generateTOTP(SEED, Long.toHexString(59 / 30), "8"));
        assertEquals("07081804", TOTP.generateTOTP(SEED, Long.toHexString(1111111109L / 30), "8"));
        assertEquals("14050471", TOTP.generateTOTP(SEED, Long.toHexString(1111111111L / 30), "8"));
        // Upper-case hex counters are accepted too: one given directly here, and one made with
        // toUpperCase below.
        assertEquals("89005924", TOTP.generateTOTP(SEED, "273EF07", "8"));
        assertEquals("65353130", TOTP.generateTOTP(SEED, Long.toHexString(20000000000L / 30).toUpperCase(), "8"));
        // Six digits give the last six of 07081804, keeping the leading zero.
        assertEquals("081804", TOTP.generateTOTP(SEED, Long.toHexString(1111111109L / 30), "6"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> lastTick() {
        // Scans from the newest event back, and returns null when no progress tick has come.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getType() == DynamicPwdServiceEvent.EVENT_UPDATE_PWD_PROGRESS) {
                return (Map<String, Object>) events.get(i).getData();
            }
        }
        return null;
    }

    /**
     * Each tick is the code of the 30 s step of the server time and the share of that step gone;
     * with no key it is an empty code at zero.
     */
    @Test
    public void serviceTicksTheCodeOfTheStepAndItsProgress() throws Exception {
        EventBus.getDefault().register(this);
        ServiceController<DynamicPwdService> service = Robolectric.buildService(DynamicPwdService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertNull(lastTick().get("pwd"));
        assertEquals(0f, lastTick().get("progress"));

        user().storeKey(SEED);
        // Server time is read only once the offset is valid, so the step below uses the same clock
        // as the service.
        idleUntil(() -> ServerTimeManager.getInstance().isValidOffsetTime());
        long time = ServerTimeManager.getInstance().getCurrentServerTime();
        // Advancing 100 ms lets the service post ticks that use the stored key.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        long step = time / 30000;
        String pwd = (String) lastTick().get("pwd");
        float progress = (Float) lastTick().get("progress");
        // The tick may fall in the next step if a boundary passed after time was read, so step + 1
        // is also accepted.
        assertTrue(pwd.equals(TOTP.generateTOTP(SEED, Long.toHexString(step), "6"))
                || pwd.equals(TOTP.generateTOTP(SEED, Long.toHexString(step + 1), "6")));
        // The share may have wrapped to the next step in between.
        float apart = Math.abs(progress - (time % 30000) / 30000f);
        // apart is measured around the wrap. With time % 30000 at 29900 the expected share is
        // 0.9967, and a tick already at 0.01 gives apart 0.9867. 1 - apart is then 0.0133, which
        // passes.
        assertTrue(progress >= 0 && progress < 1 && Math.min(apart, 1 - apart) < 0.05f);

        service.destroy();
        assertEquals(DynamicPwdServiceEvent.EVENT_SERVER_STOP, events.get(events.size() - 1).getType());
    }

    @Test
    public void dayCountIsCalendarDays() {
        // Counts calendar days, not 24-hour spans: two minutes across midnight is 1, and nearly a
        // whole day inside one date is 0.
        assertEquals(1, TimeUtils.getDiffersDay(TimeUtils.parse("2024-03-01 23:59", "yyyy-MM-dd HH:mm"),
                TimeUtils.parse("2024-03-02 00:01", "yyyy-MM-dd HH:mm")));
        assertEquals(0, TimeUtils.getDiffersDay(TimeUtils.parse("2024-03-01 00:01", "yyyy-MM-dd HH:mm"),
                TimeUtils.parse("2024-03-01 23:59", "yyyy-MM-dd HH:mm")));
        // An end before the start is negative, here the 29 days of a leap-year February.
        assertEquals(-29, TimeUtils.getDiffersDay(TimeUtils.parse("2024-03-01", "yyyy-MM-dd"),
                TimeUtils.parse("2024-02-01", "yyyy-MM-dd")));
        // parse keeps the part of the text the pattern matches, and gives null when nothing
        // matches.
        assertEquals(TimeUtils.parse("2024-03-01", "yyyy-MM-dd"), TimeUtils.parse("2024-03-01 10:00:00", "yyyy-MM-dd"));
        assertNull(TimeUtils.parse("soon", "yyyy-MM-dd"));
    }
}

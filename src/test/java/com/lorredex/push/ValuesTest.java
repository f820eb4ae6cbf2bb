/*
 * Tests the standalone value types under Robolectric: SecureString masking, RingBuffer
 * wrap-around, Datetime's fallback and parcel round trip, ChabokEvent's revenue guard and
 * Bundle-to-JSON step, createNotificationEvent's enabled flag, and NotificationChannelBuilder's
 * JSON conversion both ways. Each test builds its own objects. Only the SecureString test touches
 * shared static state, Logger.logLevel, and it puts that back in a finally block.
 */
package com.lorredex.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** J15: the value types that stand alone. */
@RunWith(RobolectricTestRunner.class)
public class ValuesTest {

    @Test
    public void secureStringMasksDecodesAndShowsPlainOnlyWhenVerbose() throws Exception {
        SecureString secret = SecureString.fromString("héllo");
        // Reads the private field by reflection, so the test shows that the stored ints differ
        // from the plain code points without relying on decode.
        java.lang.reflect.Field masked = SecureString.class.getDeclaredField("maskedChars");
        masked.setAccessible(true);
        assertFalse(Arrays.equals(new int[]{'h', 'é', 'l', 'l', 'o'}, (int[]) masked.get(secret)));
        assertEquals("héllo", secret.decode());
        assertEquals(5, secret.length());
        assertEquals('é', secret.charAt(1));
        // subSequence(2, 5) on "héllo" takes indexes 2 to 4, giving "llo", and returns another
        // SecureString that must still be decoded.
        assertEquals("llo", ((SecureString) secret.subSequence(2, 5)).decode());

        // A null input gives an object whose decode and toString are null and whose length is 0,
        // rather than an exception.
        SecureString none = SecureString.fromString(null);
        assertNull(none.decode());
        assertNull(none.toString());
        assertEquals(0, none.length());

        // logLevel is static and shared with other tests, so it is saved here and restored in
        // finally even if an assertion fails.
        LogLevel level = Logger.logLevel;
        try {
            Logger.logLevel = LogLevel.INFO;
            assertTrue(secret.toString().startsWith("Secure:"));
            // Two calls at INFO give different strings, so the masked form changes on every call.
            assertNotEquals(secret.toString(), secret.toString());
            Logger.logLevel = LogLevel.VERBOSE;
            assertEquals("héllo", secret.toString());
        } finally {
            Logger.logLevel = level;
        }
    }

    @Test
    public void ringBufferKeepsTheNewestWhenItWrapsAround() {
        // With capacity 3, adding a and b and then c, d and e makes five items. The two oldest, a
        // and b, drop out, leaving c, d, e in insertion order.
        RingBuffer<String> buffer = new RingBuffer<String>(3);
        buffer.addAll(Arrays.asList("a", "b"));
        assertArrayEquals(new String[]{"a", "b"}, buffer.toArray());
        buffer.addAll(Arrays.asList("c", "d", "e"));
        assertEquals(3, buffer.size());
        assertArrayEquals(new String[]{"c", "d", "e"}, buffer.toArray());
        assertFalse(buffer.contains("a"));
    }

    @Test
    public void datetimeFallsBackToNowAndSurvivesAParcel() {
        // Taken first, so a later time at least this large shows that both 0 and null fell back to
        // the current clock.
        long before = System.currentTimeMillis();
        assertTrue(new Datetime(0L).getTime() >= before);
        assertTrue(new Datetime((java.util.Date) null).getTime() >= before);

        Parcel parcel = Parcel.obtain();
        new Datetime(1234567L).writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start what writeToParcel wrote.
        parcel.setDataPosition(0);
        assertEquals(1234567L, Datetime.CREATOR.createFromParcel(parcel).getTime());
        parcel.recycle();
    }

    @Test
    public void chabokEventRefusesBadRevenueAndTurnsBundleIntoJson() throws JSONException {
        ChabokEvent event = new ChabokEvent(10.5, "EUR");
        // Both calls are refused: a negative revenue, and an empty currency, which also drops the
        // 3. The constructor's 10.5 EUR stays.
        event.setRevenue(-1);
        event.setRevenue(3, "");
        assertEquals(10.5, event.revenue, 0);
        assertEquals("EUR", event.currency);

        Bundle bundle = new Bundle();
        bundle.putString("plan", "gold");
        // The int array becomes a JSONArray in event.data, so index 1 reads 2.
        bundle.putIntArray("ids", new int[]{1, 2});
        event.setData(bundle);
        assertEquals("gold", event.data.getString("plan"));
        assertEquals(2, event.data.getJSONArray("ids").getInt(1));
    }

    @Test
    public void aNotificationEventWithItsDefaultPreventedIsNotEnabled() {
        assertFalse(new createNotificationEvent(null, null, true, false).isEnabled());
        assertTrue(new createNotificationEvent(null, null, false, false).isEnabled());
    }

    @Test
    public void jsonConversionHandlesNestedValuesAndRefusesNaN() throws JSONException {
        // The null element must come out as JSONObject.NULL and the long[] as a nested JSONArray.
        Map<String, Object> nested = Collections.<String, Object>singletonMap("list", Arrays.asList(1, null, new long[]{7L}));
        JSONObject json = (JSONObject) NotificationChannelBuilder.toJsonCompatible(nested);
        JSONArray list = json.getJSONArray("list");
        assertEquals(JSONObject.NULL, list.get(1));
        assertEquals(7L, list.getJSONArray(2).getLong(0));

        // toMap reverses this: JSONObject.NULL becomes null again and the nested array becomes the
        // List [7L].
        Map<String, Object> back = NotificationChannelBuilder.toMap(json);
        List<?> backList = (List<?>) back.get("list");
        assertNull(backList.get(1));
        assertEquals(Collections.singletonList(7L), backList.get(2));
        try {
            // NaN has no JSON form, so the conversion must throw JSONException.
            NotificationChannelBuilder.toJsonCompatible(Double.NaN);
            fail("NaN must be refused");
        } catch (JSONException expected) {
        }
    }
}

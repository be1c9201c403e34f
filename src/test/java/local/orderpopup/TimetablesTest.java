/*
 * Checks the nearest-airport card on the home screen and the arrivals board it opens. The relay's
 * airport gets two scheduled arrivals and one cancelled arrival. A local schedule page gives SU
 * 1234 a seasonal row with its aircraft. A single GPS fix is placed about 34 km away. The test
 * taps the card, builds the board from the intent the home screen started, and checks the header,
 * the passenger totals, the source of each capacity, and that the cancelled flight is left out.
 */
package local.orderpopup;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.airport.ScheduleServer;
import stubs.relay.Airports;

/** The home card names the nearest airport and opens its board, which lists the coming flights with passenger estimates. */
@RunWith(RobolectricTestRunner.class)
public class TimetablesTest extends SignedInTest {
    @Test
    public void theBoardListsComingFlightsWithTheirPassengers() throws Exception {
        // The airport's offset is +04:00, which is why the schedule's season is computed in UTC+4
        // below.
        Airports.Airport kuf = relay.airports.add("Курумоч", 53.5049, 50.1643, "+04:00");
        // The arrival time the relay reports is reused both in the schedule row and in the
        // expected board text, so that they line up.
        String time = kuf.arrival("SU 1234", "SVO", 30, "scheduled").getJSONObject("eventDt").getString("time");
        kuf.arrival("FV 6301", "LED", 45, "scheduled");
        kuf.arrival("UT 100", "VKO", 50, "cancelled");
        try (ScheduleServer schedule = new ScheduleServer()) {
            // A season around today, every day: the aircraft of SU 1234 from Sheremetyevo.
            LocalDate today = LocalDate.now(ZoneOffset.ofHours(4));
            // Month abbreviations in the format the schedule page uses for its period column.
            String[] months = {"янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек"};
            // The season runs from ten days before today to ten days after. For example, today 15
            // March gives "5 мар / 25 мар", and 3 January gives "24 дек / 13 янв" across the new
            // year.
            String period = today.minusDays(10).getDayOfMonth() + " " + months[today.minusDays(10).getMonthValue() - 1] + " / "
                    + today.plusDays(10).getDayOfMonth() + " " + months[today.plusDays(10).getMonthValue() - 1];
            schedule.row("07:10", time, "ежедневно", period, "Москва", "SU 1234", "A321", "SVO");
            // Points the app at the local schedule page.
            AppDriver.app().getSharedPreferences("timetables", Context.MODE_PRIVATE).edit().putString("schedule_url", schedule.url()).commit();
            // Only a GPS fix, no network one: the home card and the board it opens both find the airport from it.
            android.location.Location here = new android.location.Location("gps");
            // The airport is at 53.5049, 50.1643. About 0.305° of latitude is roughly 33.9 km, and
            // the 0.014° longitude gap adds under 1 km, so the card reads 34 km.
            here.setLatitude(53.2);
            here.setLongitude(50.15);
            here.setTime(System.currentTimeMillis());
            here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            org.robolectric.shadows.ShadowLocationManager locations = org.robolectric.Shadows.shadowOf(AppDriver.app().getSystemService(android.location.LocationManager.class));
            locations.setProviderEnabled("gps", true);
            locations.setLastKnownLocation("gps", here);
            // Only coarse location permission is granted.
            org.robolectric.Shadows.shadowOf((android.app.Application) AppDriver.app()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            AppDriver.parkMember();
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppDriver.await(() -> AppDriver.texts(home.findViewById(android.R.id.content)).contains("Курумоч · 34 км"));
            // The click listener is on an ancestor of the label, so the loop climbs the parents
            // until it finds the view that handles taps.
            android.view.View card = WindowTest.find(home.findViewById(android.R.id.content), "Курумоч · 34 км");
            while (!card.hasOnClickListeners()) card = (android.view.View) card.getParent();
            card.performClick();
            TimetablesActivity board = Robolectric.buildActivity(TimetablesActivity.class, org.robolectric.Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
            AppDriver.await(() -> String.join("\n", AppDriver.texts(board.findViewById(android.R.id.content))).contains("Пассажиры"));
            String shown = String.join("\n", AppDriver.texts(board.findViewById(android.R.id.content)));
            // Only the two scheduled arrivals are counted in the coming hour, because UT 100 is
            // cancelled.
            assertTrue(shown, shown.startsWith("Курумоч · 34 км\nЗа ближайший час ожидаются 2 рейса"));
            // A321 from the airport's schedule: 170–183 seats give 118–174 people; the Superjet by its fleet: 60–98.
            assertTrue(shown, shown.contains("\nПассажиры: ≈178–272 человек\n"));
            assertTrue(shown, shown.contains(time + " · SU 1234\nAirbus A321\nВместимость: 170–183 мест · по расписанию аэропорта\n≈118–174 человек"));
            // FV 6301 has no schedule row, so its capacity comes from the carrier's fleet rather
            // than from the airport's schedule.
            assertTrue(shown, shown.contains("· FV 6301\nSukhoi Superjet 100\nВместимость: 87–103 мест · по флоту перевозчика"));
            assertTrue(shown, !shown.contains("UT 100"));
        }
    }
}

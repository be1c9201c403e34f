package app.orders;

import java.util.Locale;

import local.orderpopup.GoResponseRepair;
import local.orderpopup.IncomingComparisonRepair;

/**
 * A computed price for a route: a the price, b the distance in km, c the duration in minutes,
 * d the city, e the tariff page it follows, f its rates, g the breakdown, h the tariff asked for,
 * i the traffic estimate, j the chat info, k the comparison (Fasten) price, which the repairs set
 * once they have checked it. The letters are the names that the quote repairs look up.
 */
public final class Quote {
    public final double a;
    public final double b;
    public final double c;
    public final String d;
    public final String e;
    public final Rates f;
    public final FareBreakdown g;
    public final RouteSelection h;
    public final TrafficEstimate i;
    public final ChatInfo j;
    public Double k;

    public Quote(double a, double b, double c, String d, String e, Rates f, FareBreakdown g,
                 RouteSelection h, TrafficEstimate i, ChatInfo j, Double k) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
        this.k = k;
    }

    /** The description shown on the card: the one the repairs settled, else route and prices. */
    public String a() {
        String settled = GoResponseRepair.summary(this);
        if (settled != null) return settled;
        return IncomingComparisonRepair.describe(this,
                String.format(Locale.US, "Маршрут: %.1f км · %.0f мин", b, c));
    }

    /** The price as the card shows it. */
    public String b() {
        return String.format(Locale.US, "%,.0f", a).replace(',', ' ') + " ₽";
    }
}

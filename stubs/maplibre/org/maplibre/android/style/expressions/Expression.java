// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.style.expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A style expression, kept as the style specification's array form. */
public class Expression {
    private final List<Object> parts;

    Expression(Object... parts) {
        this.parts = new ArrayList<>(Arrays.asList(parts));
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Interpolator exponential(Number base) {
        return new Interpolator("exponential", base);
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        Expression expression = new Expression("interpolate", interpolation, number);
        for (Stop stop : stops) {
            expression.parts.add(stop.input);
            expression.parts.add(stop.output);
        }
        return expression;
    }

    @Override
    public String toString() {
        return parts.toString();
    }

    public static class Interpolator extends Expression {
        Interpolator(Object... parts) {
            super(parts);
        }
    }

    public static class Stop {
        private final Object input;
        private final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}

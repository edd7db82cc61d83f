/*
 * Converts a set of ingredient amounts to metric and back with ShoppingListStore, one item per
 * unit type.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitConversionTest {

    static ItemData item(int unitType, String amount) {
        ItemData item = new ItemData();
        item.setTypeCode((byte) unitType);
        item.setLabel(amount);
        return item;
    }

    /** Amounts are stored imperial (oz, tsp); metric shows g and tbsp; free-text amounts stay. */
    @Test
    public void eachUnitTypeConvertsToMetricAndBackToImperial() {
        // Type codes as the names say: 1 ounces, 2 teaspoons, 3 free text; the last item is ounces
        // with no amount.
        ItemData oz = item(1, "2"), tsp = item(2, "3"), free = item(3, "6"), none = item(1, "");
        ItemData[] items = {oz, tsp, free, none};

        ShoppingListStore.convertToMetric(items);
        assertEquals(56.699, Double.parseDouble(oz.getLabel()), 0.001);
        // 3 tsp become exactly 1 tbsp, and 2 oz come to about 56.699 g.
        assertEquals(1.0, Double.parseDouble(tsp.getLabel()), 0);
        assertEquals("6", free.getLabel());
        assertEquals("", none.getLabel());

        ShoppingListStore.convertToImperial(items);
        assertEquals(2.0, Double.parseDouble(oz.getLabel()), 1e-9);
        assertEquals(3.0, Double.parseDouble(tsp.getLabel()), 0);
        assertEquals("6", free.getLabel());
        // The empty amount stays empty in metric but comes back as "0" from imperial.
        assertEquals("0", none.getLabel());
    }
}

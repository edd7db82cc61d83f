/*
 * Checks that the shopping list summary adds up an ingredient shared by two cocktails, weighted by
 * their servings.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.velrerix.Phone;

public class ShoppingListSumTest {

    @Test
    public void anIngredientOfTwoCocktailsIsAddedUpWithTheirServings() throws Exception {
        Phone phone = Shopping.start(StartTest.home());
        Shopping.addFromList(phone, "Cuba Libre");
        phone.pressItem(1, "Back");
        Shopping.addFromList(phone, "Daiquiri");
        // Row 0 is Daiquiri, the later addition, now 2 servings.
        Shopping.editServings(phone, 0, "2");
        Shopping.at(phone, 193, Shopping.listForm());

        // White Rum: 2 x 2 oz (Daiquiri) + 2 oz (Cuba Libre) = 6 oz; the lime wedge has no amount
        phone.pressItem(1, "View shopping list");
        Shopping.at(phone, 228, AppController.assets.detailForm);
        // Daiquiri-only amounts double too: Lime Juice 2 x 1 oz as 56.69 g, Sugar Syrup 2 x 2 tsp
        // as 1.33 tbsp; Cola is Cuba Libre's 4 oz as 113.39 g.
        assertEquals("You need\nWhite Rum: \n170.09 g\nLime Juice: \n56.69 g\nSugar Syrup: \n1.33 tbsp\n"
                + "Cola: \n113.39 g\n\nLime Wedge\n\n", Phone.text(phone.current()));
    }
}

/*
 * Holds one cocktail's data in public fields that other code sets. The constructor creates the
 * ingredients table once, and clearIngredients empties it rather than replacing it.
 */
package com.velrerix.CocktailManager;

import java.util.Hashtable;

public class Cocktail {

	public byte rating;
	public String preparation;
	public Hashtable ingredients;
	
	public String picture;
	public String category;
	public String title;
	public byte flags;
	public int packId;
	public int recordId;
	public int index; 
	public final String unavailable = "Unavailable";
	
	public Cocktail() {
		this.ingredients = new Hashtable();
	}
	
	public void clearIngredients() {
		this.ingredients.clear();
	}	
}

/*
 * Keeps a shopping list of cocktails and their quantities as one record (record 1) in a record
 * store named by the prefix plus the locale, mirrored in the parallel arrays ids, names and
 * amounts, of which only the first count slots are in use. load fills the arrays from that record.
 * Each saving method rebuilds the whole record in the shared buffer, writes it, then sets
 * savedCount and clears IngredientForm.dirty, and isDirty compares those against count. buildRows
 * merges the ingredients of every listed cocktail into per-ingredient rows scaled by quantity, and
 * the static helpers convert and format quantity strings.
 */
package com.velrerix.cocktailmanager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import com.velrerix.framework.utils.LocaleStrings;

public final class ShoppingListStore 
{
	private AppController appContext;
	/**
	 * Number of valid entries in the arrays; slots from count up to capacity are spare room.
	 */
	private int count;
	/**
	 * Entry count last written to the store; isDirty reports a change whenever it differs from
	 * count.
	 */
	private int savedCount;
	/**
	 * Length of the three arrays, kept at five more than the count they were sized for so a few
	 * addFirst calls need no new arrays.
	 */
	private int capacity;
	private String[] names;
	private int[] ids;
	private int[] amounts;
	
	private int rowCount;
	private int skippedCount;
	
	/**
	 * Shared by every saving method, each of which calls reset() first so one save's bytes never
	 * carry into the next.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private DataOutputStream out  = new DataOutputStream(buffer); 
	
	private RecordStore mainStore;
	private RecordStore cocktailStore;
	private RecordStore ingredientStore;
	
	/**
	 * Rows built by buildRows: [0] ingredient name, [1] ingredient id, [2] amount as a double
	 * string, [3] unit code, [4] unit label.
	 */
	private String[][] rows;
	private Vector unresolvedNames;
	
	private String storeName;
	private String storePrefix = "SHOPPING_LIST_DB_";

	/**
	 * Set by findIdByName and stepped by previousId and nextId, neither of which checks bounds, so
	 * callers must keep it within 0 to count-1.
	 */
	public static int currentIndex;
	
	public ShoppingListStore(AppController app)
	{
		appContext = app;
		
		// When no locale is set, storeName stays null.
		if (LocaleStrings.locale != null)
			storeName = storePrefix.concat(LocaleStrings.locale);
	}

	/*  DB STRUCTURE 

		[0] Int = count
		
		[1] Int = id
		[2] String = name
		[3] Int = count
	
	*/	
	
	public final byte load()
	{
		// 0 on success, -3 on any failure.
		int error = 0;
		DataInputStream in = null;
		ByteArrayInputStream bis = null;
		byte[] sData = null;
		
		try
		{
			int indexCount = 0;
			
			mainStore = RecordStoreManager.getInstance().openStore(storeName, true);
			cocktailStore = RecordStoreManager.getInstance().openStore(AppController.getDataStore().getCocktailStoreName(), true);
			
			
			if (mainStore.getNumRecords() == 0)
			{
				count = 0;
				savedCount = 0;
            }
			else
			{				
				sData = mainStore.getRecord(1);
				bis = new ByteArrayInputStream(sData);
				in = new DataInputStream(bis);
				
				// read all 
				count = in.readInt();
				savedCount = count;
				
				
				if (count > 0)
				{
					// Arrays are only allocated when the record holds entries; with a zero count
					// they keep whatever they held before.
					capacity = count + 5;
					names = new String[capacity];
					ids = new int[capacity];
					amounts = new int[capacity];
					
					
					// The cocktail index must be loaded before findCocktailIndex can match the
					// stored names.
					AppController.getDataStore().loadCocktailIndex();
					int index; 
					
					for (int i=0; i < count; i ++)
					{
						in.readInt();			// id
						String name = in.readUTF();
						
					    // The stored id is discarded; id and name are taken from the cocktail
					    // index, which holds the id at index and the name at index + 1. An entry
					    // whose name is not in the index is dropped, but its amount is still read
					    // so the stream stays aligned with the next entry.
					    if ((index = AppController.getDataStore().findCocktailIndex(name)) != -1)
					    {
					    	ids[indexCount] = Integer.parseInt(AppController.getDataStore().cocktailIndex[index]);
					    	names[indexCount] = AppController.getDataStore().cocktailIndex[index + 1];
							amounts[indexCount] = in.readInt();
							indexCount ++;	
					    }
					    else
					    {
					    	in.readInt();
					    }
				
					}
					// indexCount counts only matched entries, so count and savedCount shrink when
					// names were dropped and nothing reports the record as out of date.
					count = indexCount;
					savedCount = count;
				}
			}
			
		}
		catch(Exception e)
		{
			error = -3;
		}
		finally
		{
		    try
		    {
		    	RecordStoreManager.getInstance().closeStore(storeName);
	            RecordStoreManager.getInstance().closeStore(AppController.getDataStore().getCocktailStoreName());

			}
			catch(Exception e){}
		}
		return((byte) error);
	}
	
	
	
	/**
	 * Inserts a new entry with amount 1 at slot 0, shifting existing entries up one slot; the
	 * store is not touched here. Example: with count 5 and capacity 5, capacity becomes 10 and the
	 * old slots 0 to 4 move to 1 to 5.
	 */
	public final void addFirst(int id, String name)
	{
		if (count+1 > capacity)
		{
			
			int[] tempIds = null;
			String[] tempNames = null;
			int[] tempAmounts = null;
			
			tempIds = ids;
			tempNames = names;
			tempAmounts = amounts;
			
			capacity = count + 5;
			
			ids = new int [capacity];
			names = new String[capacity];
			amounts = new int[capacity];
			
			// Copying from the top down while shifting fills slots 1 to count from the old array,
			// leaving slot 0 free.
			for(int i = count; i>=1; i--)
			{
				ids[i] = tempIds[i-1];
				names[i] = tempNames[i-1];
				amounts[i] = tempAmounts[i-1];
			}
			
		}
		else
		{
			for(int i = count; i>=1; i--)
			{
				ids[i] = ids[i-1];
				names[i] = names[i-1];
				amounts[i] = amounts[i-1];
			}
		}
		
		ids[0] = id;
		names[0] = name;
		amounts[0] = 1;
		count++;
		
	}
	
	/**
	 * Writes count + 1 entries: the new one first with amount 1, then the current count entries,
	 * matching the order addFirst produces in memory. Returns -12 when the store is full, -3 on
	 * other failures.
	 */
	public final byte addItem(int id, String name)
	{
		int error = 0;
		byte [] data = null;
		try
		{
			buffer.reset();			
			out.writeInt(count + 1);
			
			out.writeInt(id);
			out.writeUTF(name);
			out.writeInt(1);
			
			for(int i=0; i<count; i++)
			{
				out.writeInt(ids[i]);
				out.writeUTF(names[i]);
				out.writeInt(amounts[i]);
			}
			
			data = buffer.toByteArray();
			
			mainStore = RecordStoreManager.getInstance().openStore(storeName, true);
			if (mainStore.getNumRecords() == 0)
				mainStore.addRecord(data, 0, data.length);
			else
				mainStore.setRecord(1, data, 0, data.length);
		
			// The record now holds one more entry than before; once addFirst has also raised
			// count, the two counters agree again.
			savedCount ++;
			
			IngredientForm.dirty = false;
		}
		catch(RecordStoreFullException e)
		{
			error = -12;
		}
		catch(Exception e)
		{
			error = -3;
		}
		finally
		{
			try
			{
				RecordStoreManager.getInstance().closeStore(storeName);
			}
			catch(Exception e){}
		}

		return((byte) error);
		
	}
	
	
	
	/**
	 * Only the stored record gets amount + 1 for the matching id; the in-memory amount is raised
	 * separately by findAndIncrement. Every entry with that id is raised, and the record is
	 * written even when no id matches.
	 */
	public final byte saveIncrementedAmount(int id)
	{
		int error = 0;
		byte [] data = null;
		try
		{
			buffer.reset();
			
			out.writeInt(count);
			
			for(int i=0; i<count; i++)
			{
				out.writeInt(ids[i]);
				out.writeUTF(names[i]);
				
				if (id == ids[i])
					out.writeInt(amounts[i] + 1);
				else
					out.writeInt(amounts[i]);
			}
			
			data = buffer.toByteArray();
			
			mainStore = RecordStoreManager.getInstance().openStore(storeName, true);
			if (mainStore.getNumRecords() == 0)
				mainStore.addRecord(data, 0, data.length);
			else
				mainStore.setRecord(1, data, 0, data.length);
			
			this.savedCount = this.count;	
			
			IngredientForm.dirty = false;
		}
		catch(RecordStoreFullException e)
		{
			error = -12;
		}
		catch(Exception e)
		{
			error = -3;
		}
		finally
		{
			try
			{
				RecordStoreManager.getInstance().closeStore(storeName);
			}
			catch(Exception e){}
		}

		return((byte) error);
		
	}

	/**
	 * An empty name means the entry selected in the ingredient form. Entries before the match are
	 * copied as they are, and entries after it are shifted down one slot. newCount only drops when
	 * a match is found.
	 */
	public final byte removeItem(String name)
	{
		
		int error = 0;
		byte [] data = null;
		int index = 0;
		int deletedIndex = 0;
		
		
		if (name == "")
			name = AppController.ingredientForm.getSelectedName();
		

		
		try
		{
			// New arrays of the same length are filled, so the current ones stay in place if
			// writing fails.
			int [] ids = new int[this.ids.length];
			String[] names = new String[this.ids.length];
			int[] amounts = new int[this.ids.length];
			
			
			
			int size = ids.length;
			int newCount = count;
			
			for (int i=0; i<size; i++)
			{
				if (this.names[i].equals(name))
				{
					deletedIndex = i;
					for (int j= i; j < count-1; j++)
					{
						ids[j] = this.ids[j + 1];
						names[j] = this.names[j + 1];
						amounts[j] = this.amounts[j + 1];
					}
					
					
					
					newCount --;
					break;
				}
				ids[i] = this.ids[i];
				names[i] = this.names[i];
				amounts[i] = this.amounts[i];
				
			}
			
			
			buffer.reset();			
			out.writeInt(newCount);
			
			for(int i=0; i<newCount; i++)
			{
				out.writeInt(ids[i]);
				out.writeUTF(names[i]);
				out.writeInt(amounts[i]);
			}
			
			data = buffer.toByteArray();
			
			mainStore = RecordStoreManager.getInstance().openStore(storeName, true);
			if (mainStore.getNumRecords() == 0)
				mainStore.addRecord(data, 0, data.length);
			else
				mainStore.setRecord(1, data, 0, data.length);
		
			count = newCount;
			savedCount = count;	
			IngredientForm.dirty = false;
			
			this.ids = ids;
			this.names = names;
			this.amounts = amounts;
			
			// Removes the matching row from the form only after the store and the fields are
			// updated; deletedIndex is the removed entry's position in the list.
			AppController.ingredientForm.removeRow(deletedIndex);	
			
			if (count == 0)
			{
				// An emptied list gives up its arrays; addFirst reallocates them because capacity
				// is then 0.
				this.releaseArrays();
				System.gc();
			}
			
		}
		catch(Exception e)
		{
			error = -3;
		}
		finally
		{
			try
			{
				RecordStoreManager.getInstance().closeStore(storeName);
			}
			catch(Exception e){}
		}

		return((byte) error);
	}
	
	
	public final byte clear()
	{
		
		int error = 0;
		byte [] data = null;
		try
		{
			mainStore = RecordStoreManager.getInstance().openStore(storeName, true);
			
			// The record is only overwritten with a zero count when it already exists; memory is
			// reset either way.
			if (mainStore.getNumRecords() > 0)
			{
	            buffer.reset();
				out.writeInt(0);
				
				data = buffer.toByteArray();
				mainStore.setRecord(1, data, 0, data.length);				
				
				savedCount = count;
			}
			
			
			
			savedCount = 0;
			count = 0;
			ids = null;
			names = null;
			amounts = null;
			capacity = 0;
			
			IngredientForm.dirty = false;
			
			System.gc();
		}
		catch(Exception e)
		{
			error = -3;
		}
		finally
		{
			try
			{
				RecordStoreManager.getInstance().closeStore(storeName);
			}
			catch(Exception e){}
		}

		return((byte) error);
	}
	
	/**
	 * Takes the amounts from the ingredient form, which must give one per entry in list order;
	 * only the first count are written. They are copied into amounts only after the store write
	 * succeeds.
	 */
	public final byte updateAmounts()
	{
		
		int error = 0;
		byte [] data = null;
		int[] newAmounts = AppController.ingredientForm.getQuantities();
				
		try
		{
			
			buffer.reset();			
			out.writeInt(count);
			
			for(int i=0; i<count; i++)
			{
				out.writeInt(ids[i]);
				out.writeUTF(names[i]);
				out.writeInt(newAmounts[i]);
			}
			
			data = buffer.toByteArray();
			
			mainStore = RecordStoreManager.getInstance().openStore(storeName, true);
			if (mainStore.getNumRecords() == 0)
				mainStore.addRecord(data, 0, data.length);
			else
				mainStore.setRecord(1, data, 0, data.length);
		
			savedCount = count;	
			IngredientForm.dirty = false;
			
			// newAmounts must be no longer than amounts, or arraycopy throws.
			System.arraycopy(newAmounts, 0, amounts, 0, newAmounts.length);
		}
		catch(RecordStoreFullException e)
		{
			error = -12;
		}
		catch(Exception e)
		{
			error = -3;
		}
		finally
		{
			try
			{
				RecordStoreManager.getInstance().closeStore(storeName);
			}
			catch(Exception e){}
		}

		return((byte) error);
	}
	
	public final boolean isDirty()
	{
		boolean dirty = false;
		if (this.savedCount != this.count)
			dirty = true;
		else if (IngredientForm.dirty)
			dirty = true;
		
		return (dirty);
	}
	
	
	
	public final int getCount()
	{
		return(count);
	}
	
	public final String[] getNames()
	{
		return(names);
	}
	
	public final int[] getAmounts()
	{
		return(amounts);
	}
	
	
	public final byte getEntryStatus(int id)
	{
		byte status = 29;
		
		for(int i=0; i<count; i++)
		{
			if (id == ids[i])
			{
				// Amounts of 998 or less give status 26, larger ones give 27, and an id that is not
				// found gives 29.
				if (amounts[i] <= 998)
					status = 26;
				else
					status = 27;
				break;
			}
		}
		return(status);
		
		
	}
	
	/**
	 * Raises the in-memory amount of the first entry with this id and returns its slot, or -1 if
	 * absent; the store is not written.
	 */
	public final int findAndIncrement(int id)
	{
		int index = -1;
		for(int i = 0; i<count; i++)
		{
			if (id == ids[i])
			{
				amounts[i] ++;
				index = i;
				break;
			}
		}
		return(index);
	}
	
	/**
	 * Returns -99 when the name is absent, in which case currentIndex keeps its previous value.
	 */
	public final int findIdByName(String name)
	{
		int id = -99;
		for(int i=0; i<count; i++)
		{
			if (names[i].equals(name))
			{
				id = ids[i];
				currentIndex = i;
				break;
			}
		}
		
		return(id);
	}
	
	/**
	 * Like findIdByName but returns the position and leaves currentIndex alone; -99 when absent.
	 */
	public final int indexOfName(String name)
	{
		int index = -99;
		for(int i=0; i<count; i++)
		{
			if (names[i].equals(name))
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	
	public final int previousId()
	{
		currentIndex--;
		return(ids[currentIndex]);
	}
	
	public final int nextId()
	{
		currentIndex ++;
		return(ids[currentIndex]);
	}
	
	
	// Builds the shopping list rows by summing the ingredients of all listed cocktails
	public final String[][] buildRows() throws Exception
	{
		
		DataInputStream in; 
		ByteArrayInputStream bis;
		
		int stringCount;
		int idInt; 

		boolean found;
		byte[] sData;
		String sId;
		
		// Starts with room for ten rows per listed cocktail; if that is reached, the table grows
		// by five per cocktail.
		int size = count * 10;
		int index = 0;
		
		rows = new String[size][5];
		rowCount = 0;
		skippedCount = 0;
		sData = null;
		unresolvedNames = new Vector();
		
		stringCount = 0;
		double amount = 0.0F;
		double total;
		
		
		// Both stores are closed at the end only when the loop finishes; ids[k] and each
		// ingredient id are used directly as record ids.
		cocktailStore = RecordStoreManager.getInstance().openStore(AppController.getDataStore().getCocktailStoreName(), true);
		ingredientStore = RecordStoreManager.getInstance().openStore(AppController.getDataStore().getIngredientStoreName(), true);
		
		
		for (int k = 0; k < count; k++)
		{
		
    		sData = cocktailStore.getRecord(ids[k]);
    		bis = new ByteArrayInputStream(sData);
    		in = new DataInputStream(bis);

			in.readUTF();		// name
			in.readUTF();		// description
			in.readByte();		// favorite
			in.readUTF();		// image name
			in.readUTF();		// video name
			in.readInt();		// ingredients record
			in.readByte();		// ingredients type
			
			// The ingredient list follows: a count byte, then for each ingredient an amount string
			// and an ingredient id.
			stringCount = in.readByte();
			
			for (int m=0; m<stringCount; m++)
			{
				String sAmount = in.readUTF();
				if (sAmount.equalsIgnoreCase("0"))
					sAmount = "0";
				idInt = in.readInt();
				sId = String.valueOf(idInt);

			
				found = false;
				
				for(int n=0; n<rowCount; n++)
				{
				    // An ingredient already in the table is merged into its row rather than added
				    // again. Only unit codes 1 and 2 are summed; other units keep the first
				    // amount.
				    if (sId.equals(rows[n][1]))
				    {
				    	/**
				    	 * if the unit type is 1 or 2, add the amount to the existing row
				    	 */
				    	if ((rows[n][3].equals("1")) || rows[n][3].equals("2"))
				    	{
				    	    amount = Double.parseDouble(sAmount);
						    // Each amount is multiplied by how many of that cocktail are listed.
						    // Example: "1.5" with amount 2 and unit 1 in metric mode gives 3.0 ×
						    // 28.3495 ≈ 85.05.
						    amount = amount * amounts[k];
			    	        if(rows[n][3].equals("1"))
			    	        {
			    	            if(appContext.getEngine().isMetric())
			    	                 // ounces to grams
			    	            	amount = amount * 28.34950065612793D;
			    	        } else
			    	        if(appContext.getEngine().isMetric())
			    	            // drinks to pitchers
			    	        	amount = amount / 3D;

			    	        total = amount + Double.parseDouble(rows[n][2]);
			    	        rows[n][2] = String.valueOf(total);
					

				    	}
				    	found = true;
				    	break;
				    	
				    }
			    	
				}
				
				/**
				 * if its not found, add an item
				 */
			
				if(found == false)
				{
					
	            	// Keeps the recipe stream so reading the ingredient record does not lose the
	            	// position within the ingredient list.
	            	DataInputStream recipe = in;
	            	bis = new ByteArrayInputStream(ingredientStore.getRecord(idInt));
	            	in = new DataInputStream(bis);
	            	String value = in.readUTF();
		            in.readByte(); // category
		            byte unit = in.readByte();
		            // back to the cocktail's record for its next ingredient
		            in = recipe;
			    	
					
					// Unit code 3 ingredients get no row; their names are collected once each,
					// ignoring case, and counted in skippedCount.
					if (unit != 3)
					{
						
						
						if (rowCount == size)
						{
							String[][] temp = new String[rowCount][5];
							// rowCount equals the table length here, so temp receives every
							// existing row before the larger table is allocated.
							System.arraycopy(rows, 0, temp, 0, rows.length);
							size += (count * 5);
							rows = new String[size][5];
							System.arraycopy(temp, 0, rows, 0, temp.length);
							
						}
						
						
			            rows[rowCount][0] = value;

			            rows[rowCount][3] = String.valueOf(unit);
			            rows[rowCount][1] = String.valueOf(idInt);
			            
			    	    amount = Double.parseDouble(sAmount);
					    amount = amount * amounts[k];
		    	        if(unit == 1)
		    	        {
		    	            if(appContext.getEngine().isMetric())
		    	                 // ounces to grams
		    	            	amount = amount * 28.34950065612793D;
		    	            // Unit 1 rows take the primary unit label, and every other unit gets
		    	            // the secondary label, in both cases after the same scaling as in the
		    	            // merge branch above.
		    	            rows[rowCount][4] = appContext.getEngine().getPrimaryUnitLabel();
		    	        } else {
		    	        if(appContext.getEngine().isMetric())
		    	            // drinks to pitchers
		    	        	amount = amount / 3D;
		    	        rows[rowCount][4] = appContext.getEngine().getSecondaryUnitLabel();
		    	        }
		    	        
		    	        rows[rowCount][2] = String.valueOf(amount);
			            
			            rowCount ++;
					}
					else if (!containsUnresolved(value))
					{
			            unresolvedNames.addElement(value);
			            skippedCount ++;
					}
				}
				
			}
    		
		}
		
	    try
	    {
	    	RecordStoreManager.getInstance().closeStore(AppController.getDataStore().getIngredientStoreName());
	    	RecordStoreManager.getInstance().closeStore(AppController.getDataStore().getCocktailStoreName());
	    }
	    catch(Exception es){}
		
		return(rows);
	}
	
	/**
	 * Case-insensitive linear search of the names collected so far.
	 */
	private boolean containsUnresolved(String value)
	{
		boolean found = false;
		int size = unresolvedNames.size();
		
		for(int i=0; i<size; i++)
		{
			if (unresolvedNames.elementAt(i).toString().equalsIgnoreCase(value))
			{
				found = true;
				break;
			}
		}
		return(found);
	}
	
	public final Vector getUnresolvedNames()
	{
		return(unresolvedNames);
	}
	
	
	/**
	 * Drops the row table and unresolved names; getUnresolvedNames returns null afterwards until
	 * buildRows runs again.
	 */
	public final void releaseRows()
	{
		rows = null;
		unresolvedNames = null;
	}
	
	public final void releaseArrays()
	{
		ids = null;
		names = null;
		amounts = null;
		capacity = 0;
	}
	
	public final int getRowCount()
	{
		return(rowCount);
	}
	
	public final int getSkippedCount()
	{
		return(skippedCount);
	}
	
	/**
	 * Inverse of convertToMetric: type 2 values are multiplied by 3 and type 1 values divided by
	 * 28.3495, so "85.0485" becomes about "3.0". Blank or "0" labels become "0", and other types
	 * are left untouched.
	 */
	public final static void convertToImperial(ItemData[] items)
	{
		double value = 0.0;
		int length = items.length;
		byte type = -1;
		for(int i = 0; i < length; i++)
		{
			type = items[i].getTypeCode();
			
			if (items[i].getLabel().trim().length() == 0 || items[i].getLabel().equalsIgnoreCase("0"))
			{
				items[i].setLabel("0");
			}
			else if (type == 2)
			{
				value = Double.parseDouble(items[i].getLabel());
				value = value * 3D;
				items[i].setLabel(String.valueOf(value));
			}
			else if (type == 1)
			{
				value = Double.parseDouble(items[i].getLabel());
				value = value / 28.34950065612793D;
				items[i].setLabel(String.valueOf(value));
			}
			
		}
	}
	
	/**
	 * Empty labels are skipped, but a "0" label still parses and becomes "0.0". A label that is
	 * not a number makes parseDouble throw.
	 */
	public final static void convertToMetric(ItemData[] items)
	{
		double value = 0.0;
		int length = items.length;
		byte type = -1;
		
		for(int i = 0; i < length; i++)
		{
			if (items[i].getLabel().equalsIgnoreCase(""))
			{
			}
			else
			{
				type = items[i].getTypeCode();
				
				if (type == 2)
				{
					value = Double.parseDouble(items[i].getLabel());
					value = value / 3D;
					items[i].setLabel(String.valueOf(value));
				}
				else if (type == 1)
				{
					value = Double.parseDouble(items[i].getLabel());
					value = value * 28.34950065612793D;
					items[i].setLabel(String.valueOf(value));
				}
			
			}
		}
	}
	
	/**
	 * Multiplying by 1.0 only rewrites the label in double form, e.g. "2" becomes "2.0", for types
	 * 1 and 2; blank labels become "0".
	 */
	public final static void normalizeValues(ItemData[] items)
	{
		double value = 0.0;
		int length = items.length;
		byte type = -1;
		
		for(int i = 0; i < length; i++)
		{
			type = items[i].getTypeCode();
			
			if (items[i].getLabel().trim().length() == 0 || items[i].getLabel().equalsIgnoreCase("0"))
			{
				items[i].setLabel("0");
			}
			else if (type == 2 || type == 1)
			{
				value = Double.parseDouble(items[i].getLabel());
				value = value * 1.0D;
				items[i].setLabel(String.valueOf(value));
			}
			
		}
	}
	
	/**
	 * Trims a numeric string for display: values below 1 lose the leading zero, the text is cut to
	 * 7 characters, a trailing '.' is removed, and trailing zeros after the decimal point are
	 * dropped. Example: "0.12500" becomes ".12500" and then ".125"; "123.456789" becomes
	 * "123.456".
	 */
	public final static String formatQuantity(String in)
	{
		String formattedQuantity = in;
		int indexOfDecimal = in.indexOf(".");
		boolean decimalLessThanOne = false;
		
		 
		// INITIAL VALIDATION OF FORMAT FOR VALUES LESS THAN 1. 
	
		if (indexOfDecimal != -1)
		{
			String beforeDecimalString = formattedQuantity.substring(0, indexOfDecimal);
			
			try
			{
				// A non-numeric part before the decimal point throws here and is handled below.
				if (Integer.parseInt(beforeDecimalString) == 0)
				{
					decimalLessThanOne = true;
					formattedQuantity = formattedQuantity.substring(indexOfDecimal);
				}
			}
			catch(Exception e)
			{
				// EXCEPTION THROWN FOR .1, .000059
				if (beforeDecimalString.length() == 0)
				{
					decimalLessThanOne = true;
					formattedQuantity = formattedQuantity.substring(indexOfDecimal);
				}
			}
		}
	
	
		// CHECK LENGTH 
		if (formattedQuantity.length() > 7)
		{
			// The 7-character cap also keeps the digit runs parsed in the zero check below within
			// int range.
			formattedQuantity = formattedQuantity.substring(0, 7);
		}
	
	
		 
		// CHECK IF TRAILING DECIMAL (.) EXISTS 
		if (formattedQuantity.endsWith("."))
		{
			formattedQuantity = formattedQuantity.substring(0, formattedQuantity.length() - 1);
		}
	
		
		
		
		// CHECK IF VALUE IS LESS THAN 1 AND HAS TRAILING ZEROES 
		int decimalZeroInt = 0;
		
		if (decimalLessThanOne)
		{
			boolean foundDecimalVal = false;
			int lengthOfQuantity = formattedQuantity.length();
			
			// Starts at 1 to skip the leading '.'. The cut falls at the first zero after any
			// nonzero digit that only zeros follow, so ".1050" becomes ".105", and a value that
			// is all zeros becomes "0".
			for(int i=1; i<lengthOfQuantity; i++)
			{
				if (formattedQuantity.charAt(i) != '0')
					foundDecimalVal = true;
					
				if (foundDecimalVal && formattedQuantity.charAt(i) == '0'
						&& Integer.parseInt(formattedQuantity.substring(i)) == 0)
				{
					decimalZeroInt = i;
					break;
				}
			}
			
			if (!foundDecimalVal)
				return("0");
			else if (decimalZeroInt > 0)
				formattedQuantity = formattedQuantity.substring(0, decimalZeroInt);
		
			return(formattedQuantity);
		}
		else
		{
			return(formattedQuantity);
		}
	}
	
	
	/*  SCIENTIFIC NOTATION LOGIC */
	public final static String toPlainString(String in)
	{
		// Turns a double's text, in plain or E notation, into a short plain decimal and passes it
		// to formatQuantity.
		int exp, d;
		
		String plain, beforeDecPoint, afterDecPoint;
		plain = beforeDecPoint = afterDecPoint = null;
		int index = 0;

		if((index = in.toLowerCase().indexOf("e")) == -1)
		{
			if((index = in.indexOf(".")) != -1)
			{

				StringBuffer SB = new StringBuffer();
				beforeDecPoint = in.substring(0, index);
				SB.append(beforeDecPoint);
				// With two or more decimal digits, characters are appended from the decimal point
				// until at least two decimals are kept and the last one appended is non-zero.
				// Example: "3.14159" gives "3.14", and "0.0012" gives "0.001", which
				// formatQuantity turns into ".001".
				if(in.length() > ((index + 2)))
				{
					int i = 0;
					do
					{
						SB.append(in.charAt(index + i));
						if(in.charAt(index + i) != '0' && i >= 2)
							return(formatQuantity(SB.toString()));
						i++;
					} while(true);
				}
				// With one decimal digit it is kept only if non-zero, so "4.5" stays and "4.0"
				// becomes "4".
				if(in.length() > ((index + 1)) && in.charAt(index + 1) != '0')
					return(formatQuantity(in.substring(0, index + 2)));
				else
					return(formatQuantity(beforeDecPoint));
			} else
			{
				return(formatQuantity(in));
			}
		}
		if((index = in.indexOf(".")) != -1)
		{
			beforeDecPoint = in.substring(0, index);
			afterDecPoint = in.substring(index + 1, in.toLowerCase().indexOf("e"));
		} else
		{
			beforeDecPoint = in.substring(0, in.toLowerCase().indexOf("e"));
			afterDecPoint = "0";
		}
		// The exponent is the text after the 'e' or 'E'.
		exp = Integer.parseInt(in.substring(in.toLowerCase().indexOf("e") + 1));
		if(exp >= 0)
		{
			// A positive exponent shifts the fraction digits into the integer part, padding with
			// zeros and dropping any digits beyond the exponent. Examples: "1.25E2" gives "125",
			// "1.2E3" gives "1200", and "1.234E1" gives "12".
			if(afterDecPoint.length() == exp)
				plain = new String((new StringBuffer()).append(beforeDecPoint).append(afterDecPoint).toString());
			else
			if(afterDecPoint.length() > exp)
				plain = (new StringBuffer()).append(beforeDecPoint).append(afterDecPoint.substring(0, exp)).toString();
			else
			{
				StringBuffer sb = new StringBuffer();
				sb.append(beforeDecPoint).append(afterDecPoint);
				for(int i = 0; i < exp - afterDecPoint.length(); i++)
					sb.append("0");

				plain = sb.toString();
			}
			return(formatQuantity(plain));
		}
		d = exp * -1;
		int intLen = beforeDecPoint.length();
		StringBuffer sb = new StringBuffer();
		if(d > intLen)
		{
			if(!afterDecPoint.equalsIgnoreCase("0"))
				beforeDecPoint = (new StringBuffer()).append(beforeDecPoint).append(afterDecPoint).toString();
			// index holds the position of the decimal point here. Example: "1.5E-4" gives d = 4, n
			// = 3 and the digits "15", producing "0.00015".
			int n = d - index;
			sb.append("0.");
			for(int i = 0; i < n; i++)
				sb.append("0");

			sb.append(beforeDecPoint);
		} else
		{
			// When the shift stays within the integer digits, a point is inserted at cutPoint and
			// the fraction digits are not used. Example: "12E-1" gives "1.2".
			int cutPoint = intLen - d;
			for(int i = 0; i < beforeDecPoint.length(); i++)
			{
				if(i == cutPoint)
					sb.append(".");
				sb.append(beforeDecPoint.charAt(i));
			}

		}
		return(formatQuantity(sb.toString()));
	}
	
	
}

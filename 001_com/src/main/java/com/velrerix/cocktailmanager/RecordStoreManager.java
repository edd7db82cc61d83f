package com.velrerix.cocktailmanager;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Singleton that shares RecordStore handles by name and counts references, so a store is closed
 * only when its last user releases it.
 */
public final class RecordStoreManager {

    /**
     * Istanza singleton di RecordStoreManager.
     */
	private static RecordStoreManager instance;
    
	/**
	 * Contatore delle record stores attualmente aperte.
	 */
    private byte openCount = 0;
  	
    /**
     * Lista delle record stores attualmente aperte.
     */
    private RecordStore[] stores;
    
    /**
     * Collezione dei nomi delle record stores attualmente aperte.
     */
    private String[] names;
    
    /**
     * Collezione dei riferimenti a ciascuno store.
     */
    private byte[] refCounts;
    
    
	/**
	 * Costruttore privato del singleton.
	 */
	private RecordStoreManager(){
        //crea lo stack delle recordStore aperte.
	    this.stores = new RecordStore[15];
        // Fixed capacity of 15 open stores; opening a sixteenth distinct store throws
        // ArrayIndexOutOfBoundsException.
        this.names = new String[15];
        // The reference counts are bytes, so more than 127 opens of the same store without closing
        // would overflow.
        this.refCounts = new byte[15];	    
	}
    
	/**
	 * Accede all'istanza singleton di questa classe.<br>
	 * @return l'istanza singleton di questa classe.<br>
	 */
	public static final synchronized RecordStoreManager getInstance(){
	    if(instance == null){ instance = new RecordStoreManager(); }
	    return instance;
	}	    

	/**
	 * Apre un record store se non è già stato aperto.
	 * Se il record store è già aperto ne incrementa il
	 * numero di riferimenti
	 * @param DBname
	 * @param createIfNecessary
	 * @return il record store richiesto
	 * @throws javax.microedition.rms.RecordStoreFullException
	 * @throws javax.microedition.rms.RecordStoreNotFoundException
	 * @throws javax.microedition.rms.RecordStoreNotOpenException
	 * @throws javax.microedition.rms.InvalidRecordIDException
	 * @throws javax.microedition.rms.RecordStoreException
	 */
	public final synchronized RecordStore openStore(String DBname, boolean 
                                        createIfNecessary) 
									throws RecordStoreFullException,
										   RecordStoreNotFoundException,
										   RecordStoreNotOpenException,
										   InvalidRecordIDException,
										   RecordStoreException{
		// The lookup and the insert happen in one synchronized method, so two threads cannot both
		// add the same name.
		int index = 0;
		//..controlla se il record store designato non è aperto
		if((index = indexOf(DBname)) == -1){
			//..record store non aperto
		    this.stores[this.openCount] = RecordStore.openRecordStore(DBname, 
                                                                      createIfNecessary);
		    this.names[this.openCount] = DBname;
		    this.refCounts[this.openCount] = 1;
			// A new store takes the slot at openCount, and openCount then grows by one.
			index = this.openCount++;
		}else{
			//..aggiorna il numero di riferimenti
			this.refCounts[index]++;
		}
		return this.stores[index];
	}

	/** 
	 * Riduce di uno il numero di riferimenti del record
	 * store e lo chiude quando il numero di riferimenti arriva a 0.
	 * @param DBname
	 * @throws javax.microedition.rms.RecordStoreNotOpenException
	 * @throws javax.microedition.rms.RecordStoreException
	 */
	public final synchronized void closeStore(String DBname) 
									throws RecordStoreNotOpenException,
										   RecordStoreException{
		int index = 0;

		//..recupera il record store designato
		if((index = indexOf(DBname)) == -1){
			//..record store non trovato
			return;
		}else{
			//..aggiorna il numero di riferimenti
			this.refCounts[index]--;
			
			// The store is closed and its slot compacted only when its count reaches zero; closing
			// an unknown name does nothing.
			if(this.refCounts[index] == 0){
				//chiude il record store
				this.stores[index].closeRecordStore();
				removeAt(index);
			}
		}
	}
	
	/**
	 * Restituisce l'indice del nome nell'array, o -1
	 * se l'elemento non è presente.
	 * @param name 
	 */
	private int indexOf(String name){
		int index = -1;
		
		try{
			for(int i = 0; i < this.openCount; i++){
				// A null name makes the check return false, so calling with null gives -1.
				if(this.names[i].equals(name)){
					return i;
				}
			}	
		}catch(Exception ex){ 
			index = -1;
		}
		return index;
	}
	
	/**
	 * Rimuove l'elemento nell'inesimo posto dell'array
	 * @param n
	 */
	private void removeAt(int n){
		try{
			this.names[n] = null;
			this.stores[n] = null;

			// Later entries shift down one slot so that entries 0..openCount-1 stay packed with no
			// gaps.
			if(n < (this.openCount-1)){
				for(int i = n; i < (this.openCount-1); i++){
					this.names[i] = this.names[i + 1];
					this.stores[i] = this.stores[i + 1];
					this.refCounts[i] = this.refCounts[i + 1];
				} 
				this.names[this.openCount - 1] = null;
				this.stores[this.openCount - 1] = null;
				this.refCounts[this.openCount - 1] = 0;
			}
			this.openCount--;
		}catch(Exception ex){ }
	}

	/**
	 * Chiude tutti i record store aperti
	 */
	public final synchronized void closeAll(){
		for(int i = 0; i < openCount; i++){
			try{ this.stores[i].closeRecordStore(); 
            }catch(Exception ex){}
		}
		// All handles are dropped regardless of their reference counts, so any references callers
		// still hold point to closed stores.
		this.openCount = 0;
		this.stores = new RecordStore[15];
		this.names = new String[15];
		this.refCounts = new byte[15];
		System.gc();		
	}
	
	/**
	 * The store is closed even if others still hold references. Returns 0 on success or -3 if
	 * closing or deleting failed.
	 */
	public final synchronized byte deleteStore(String DBName){
	    int ret = 0;
        int index = 0;

	    //..chiude lo store nel caso sia aperto
        try{
            if((index = indexOf(DBName)) != -1){
                //..chiude il record store associato e lo rimuove..
                this.stores[index].closeRecordStore();
                removeAt(index);
            }
        }catch(RecordStoreNotOpenException rsnoex){
            ret = -3;
        }catch(RecordStoreException rsex){
            ret = -3;
        }
        // Deletion is tried even when closing failed; an unknown name also yields -3.
        try{
            //..cancella il record store fisico..
            RecordStore.deleteRecordStore(DBName);
        }catch(Exception ex){
            ret = -3;
        }
	    return (byte) ret;
	}
}

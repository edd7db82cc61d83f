package com.velrerix.cocktailmanager;

import javax.microedition.lcdui.Image;

/**
 * Mutable record for one cocktail; the item and name arrays are public and can be replaced
 * directly.
 */
public final class CocktailData {
    
    /**
     * Costruttore.
     */
    public CocktailData(){
        super();
    }
    
    /**
     * Rappresenta l'indice nella lista dei cocktail. 
     */
    private int index;
    
    /**
     * Rappresenta l'indice nella lista dei cocktail. 
     * @return Rappresenta l'indice nella lista dei cocktail. 
     */
    public final int getIndex(){
        return this.index;
    }
    
    public final void setIndex(int index){
        this.index = index;
    }
    
    /**
     * Rappresenta il numero di items del cocktail. 
     */
    private int count;
    
    /**
     * Rappresenta il numero di items del cocktail. 
     * @return Rappresenta il numero di items del cocktail. 
     */
    public final int getCount(){
        return this.count;
    }
    
    public final void setCount(int count){
        this.count = count;
    }
    
    /**
     * Nome del cocktail. 
     */
    private String name;
    
    /**
     * Nome del cocktail. 
     * @return Nome del cocktail. 
     */
    public final String getName(){
        return this.name;
    }
    
    public final void setName(String name){
        this.name = name;
    }
    
    
    /**
     * Descrizione del cocktail. 
     */
    private String description;

    /**
     * Description del cocktail. 
     * @return Descrizione del cocktail. 
     */
    public final String getDescription(){
        return this.description;
    }
    
    public final void setDescription(String description){
        this.description = description;
    }    
    
    /**
     * Tipo del cocktail. 
     */
    private byte kind;

    /**
     * Tipo del cocktail. 
     * @return Tipo del cocktail. 
     */
    public final byte getKind(){
        return this.kind;
    }
    
    public final void setKind(byte kind){
        this.kind = kind;
    }    
    
    /**
     * Disponibilità del cocktail.
     */
    byte status;
    
    /**
     * Disponibilità del cocktail.
     * @return Disponibilità del cocktail.
     */
    public final byte getStatus(){
        return this.status;
    }
    
    public final void setStatus(byte status){
        this.status = status;
    }    
    
    /**
     * Flag del Cocktail utilizzo interno. 
     */
    private byte flag;

    /**
     * Flag del Cocktail utilizzo interno. 
     * @return Flag del Cocktail utilizzo interno. 
     */
    public final byte getFlag(){
        return this.flag;
    }
    
    public final void setFlag(byte flag){
        this.flag = flag;
    }    
    
    /**
     * Confidenza di tutte le informazioni relative al cocktail. 
     */
    public byte level;
    
    /**
     * Titolo del cocktail.
     */
    private String title;

    /**
     * Titolo del cocktail.
     * @return Titolo del cocktail.
     */
    public final String getTitle(){
        return this.title;
    }
    
    public final void setTitle(String title){
        this.title = title;
    }
    
    /**
     * Sottotitolo del cocktail.
     */
    private String subtitle;

    /**
     * Sottotitolo del cocktail.
     * @return Sottotitolo del cocktail.
     */
    public final String getSubtitle(){
        return this.subtitle;
    }
    
    public final void setSubtitle(String subtitle){
        this.subtitle = subtitle;
    }
    
    /**
     * Note del cocktail.
     */
    private String note;

    /**
     * Note del cocktail.
     * @return Note del cocktail.
     */
    public final String getNote(){
        return this.note;
    }
    
    public final void setNote(String note){
        this.note = note;
    }
    
    
    /**
     * Immagine del cocktail.
     */
    private Image image;

    /**
     * Immagine del cocktail.
     */
    public final void setImage(Image image){
        this.image = image;
    }

    /**
     * Immagine del cocktail.
     */
    public final Image getImage(){
        return this.image;
    }
    
    /**
     * Array degli items del cocktail.
     */
    public ItemData[] items;
    
    /**
     * Ritorna un array di Items del cocktail della dimensione indicata.
     * @param count
     * @return un array di Items del cocktail della dimensione indicata.
     */
    public final ItemData[] allocateItems(byte count){
        // This replaces any existing items array with a new one whose slots are all null. A
        // negative count throws NegativeArraySizeException.
        return this.items = new ItemData[count];
    }

    /**
     * Array dei nomi degli items del cocktail.
     */
    public String[] names;
    
    /**
     * Ritorna un array dei nomi degli items del cocktail della dimensione indicata.
     * @param count
     * @return un array dei nomi degli items del cocktail della dimensione indicata.
     */
    public final String[] allocateNames(byte count){
        // As with allocateItems, the previous names array is dropped and every new slot starts as
        // null.
        return this.names = new String[count];
    }
    
    /**
     * Array dei byte del cocktail.
     */
    public byte[] data;
    
    /**
     * Abilitazione della rappresentazione del cocktail nella lista.
     * true se visibile.
     */
    boolean enabled;
}

package com.velrerix.cocktailmanager;

/**
 * Plain data holder for one cocktail item; it does no checking of the values it stores.
 */
public final class ItemData {
    
    /**
     * Costruttore.
     */
    public ItemData(){
        super();
    }
    
    /**
     * Codice numerico dell'elemento. 
     */
    private int number;
    
    /**
     * Codice numerico dell'elemento. 
     * @return Codice numerico dell'elemento. 
     */
    public final int getNumber(){
        return this.number;
    }

    /**
     * The setters accept any value, including null for the String fields; callers decide what
     * makes sense.
     */
    public final void setNumber(int number){
        this.number = number;
    }
    
    /**
     * Codice testuale dell'elemento. 
     */
    private String text;

    /**
     * Codice testuale dell'elemento. 
     * @return Codice testuale dell'elemento. 
     */
    public final String getText(){
        return this.text;
    }

    public final void setText(String text){
        this.text = text;
    }

    /**
     * Label di appoggio. 
     */
    private String label;

    /**
     * Label di appoggio. 
     * @return Label di appoggio. 
     */
    public final String getLabel(){
        return this.label;
    }

    public final void setLabel(String label){
        this.label = label;
    }
    
    /**
     * Tipo dell'elemento. 
     */
    private byte typeCode;

    /**
     * Tipo dell'elemento. 
     * @return Tipo dell'elemento. 
     */
    public final byte getTypeCode(){
        return this.typeCode;
    }

    /**
     * The type code and flags are opaque bytes whose meaning comes from the code that reads them.
     */
    public final void setTypeCode(byte typeCode){
        this.typeCode = typeCode;
    }
    /**
     * Flag dell'elemento. 
     */
    private byte flags;
    
    /**
     * Flag dell'elemento. 
     * @return Flag dell'elemento. 
     */
    public final byte getFlags(){
        return this.flags;
    }
    
    public final void setFlags(byte flags){
        this.flags = flags;
    }
}

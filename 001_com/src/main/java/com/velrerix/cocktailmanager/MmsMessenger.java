package com.velrerix.cocktailmanager;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import com.velrerix.framework.utils.LocaleStrings;

/**
 * Esegue l'invio di messaggi MMS con i dati del Locator.<br>
 * Il messaggio MMS viene inviato all'indirizzo indicato dall'utente.
 */
public final class MmsMessenger {

    /**
     * Costruttore.
     * @param controller classe controller.
     */
	public MmsMessenger(AppController controller){
	    super();
	}
    
	/**
	 * Total byte size of the parts built by the last buildParts call: image bytes plus UTF-8 text
	 * bytes, or 0 after a failure. Shared by all instances because it is static.
	 */
	public static long totalSize;

	/**
	 * Contiene le parti del messaggio MMS.
	 */
	private MessagePart[] parts;
    
	/**
	 * Costruisce il messaggio MMS da inviare.<br>
	 * In {@code parts} inserisce se necessario: <br>
	 * <li> il messaggio di testo 
	 * <li> il file immagine 
     * @return 0 se OK, -3 Exception, -4 IOException 
	 */
	public final byte buildParts(){
	    // Position of the next free slot in parts; the image, when present, always takes slot 0
	    // and the text comes after it.
	    int index = 0;
	    int result = 0;
		try{
			// The message text, taken before readImageData, whose "1_" branch rewrites this buffer
			String text = AppController.sb.toString();
			//aggiunge la bitmap se esiste
			String imageId = AppController.getDataStore().getCurrent().getNote();
			byte[] imgBytes = null;
		    //recupera il byte array dell'immagine
		    try{
		        // Any failure reading the image is swallowed here, so the message is still built
		        // with the text part alone.
		        imgBytes = AppController.getDataStore().readImageData(imageId);
			}catch(Exception ex){
			    imgBytes = null;
			}
			if(imgBytes != null){
	            totalSize = imgBytes.length;
	            // The array is sized to exactly the parts added, so sendParts can loop over its
	            // full length with no null entries.
	            this.parts = new MessagePart[2];
                this.parts[index++] = new MessagePart(imgBytes, 
                                                      "image/jpeg",
                                                      "id",
                                                      imageId + ".jpg",
                                                      "UTF-8");		            
			}else{
			    totalSize= 0;
                this.parts = new MessagePart[1];
			}
            // sendParts later overwrites the buffer with the destination address, so build must
            // come before send.
            this.parts[index++] = new MessagePart(text.
		            getBytes("UTF-8"), 
                    "text/plain",
                    "id1",
                    "Locator.txt",
                    "UTF-8");
            // The text is encoded a second time just to measure it; for example 120 image bytes
            // plus 45 text bytes gives totalSize 165.
            totalSize += text.getBytes("UTF-8").length;
		}catch(IOException ioex){
		    totalSize = 0;
            // On failure parts is set to null, so a later sendParts throws inside its try and
            // returns -3.
            result = -4; this.parts = null;
		}catch(Exception ex){
		    totalSize = 0;
            result = -3; this.parts = null;
		}
		// Result values fit in a byte: 0, -3 or -4.
		return (byte)result;
	}

	/**
	 * Azzera la collezione delle parti.
	 */
	public final void clearParts(){
	    // Once cleared, sendParts fails with -3 until buildParts runs again.
	    this.parts = null;
	}
    
	/**
	 * Effettua l'invio del messaggio MMS.
	 * @return 0 se OK, 
     * 		   -3 Exception, 
	 *         -4 IOException 
	 */
	public final byte sendParts(){
	    MessageConnection conn = null;
	    int result = 0;
	    
		try{
			//..connessione al server
		    AppController.sb.delete(0, AppController.sb.length());
		    AppController.sb.append("mms://").append(SettingsForm.getInstance().getNumber());
			final String dest = AppController.sb.toString();
			conn = (MessageConnection)Connector.open(dest);
			//..crea il messaggio
	        final MultipartMessage mms = (MultipartMessage)conn.newMessage("multipart");
			mms.setAddress(dest);
	        //..aggiunge le parti
	        for(int i=0; i<this.parts.length; i++){
                // Assumes buildParts succeeded; a null parts array ends up as the -3 result.
                mms.addMessagePart(this.parts[i]);
	        }
            // The subject is fixed and comes from the locale string table.
            mms.setSubject(LocaleStrings.getString(8));

	        //..invia il messaggio
			conn.send(mms);

	    }catch (IOException ioex){ 
			// IOException must be caught before Exception, otherwise this branch could never be
			// reached.
			result = -4;
		}catch(Exception ex){ 
		    result = -3;
        }finally{
			try{
				// The connection is closed on every path, and errors from close are ignored so
				// they cannot change the result.
				if (conn != null){ conn.close(); }
			}catch(Exception ex){ }
		}
	    
	    return (byte)result;
	}
	
    /**
     * Effettua l'invio del messaggio MMS con i parametri del locator.
     * @return 0 se OK, 
     *         -3 Exception, 
     *         -4 IOException 
     */
    public final byte sendShoppingListMessage(){
        MessageConnection connection = null;
        int result = 0;
        
        try{
            //..indirizzo di destinazione
            StringBuffer buffer = new StringBuffer(); 
            // The recipient comes from the query screen's address field, not from the settings
            // used by sendParts.
            buffer.append("mms://").append(AppController.assets.phoneNumberField.getString());
            final String dest = buffer.toString(); 
            
            //recupera i parametri da messaggiare 
            buffer.delete(0, buffer.length());
            final String note = AppController.assets.noteItem.getText();
            //...costruisce il testo del messaggio da inviare
            buffer.append(LocaleStrings.getString(89)).append("\n");
            // The name line is added only when the user has changed the default name; the
            // comparison ignores case.
            if(note != null && !(note.equalsIgnoreCase(AppController.assets.placeholderText))){
                buffer.append(LocaleStrings.getString(229)).
                    append(": ").append(note).append("\n");
            }   
            // The body ends with the current contents of AppController.sb, which must be filled in
            // before this call.
            buffer.append(LocaleStrings.getString(209)).
                append(" :").append("\n").
                append(AppController.sb.toString());
            
            //..connessione al server
            connection = (MessageConnection)Connector.open(dest);
            
            //..crea il messaggio
            final MultipartMessage mms = (MultipartMessage)connection.newMessage("multipart");
            mms.setAddress(dest);
            // The text goes as a single UTF-8 text/plain part; no image is attached on this path.
            mms.addMessagePart(new MessagePart(buffer.toString().getBytes("UTF-8"), 
                    "text/plain",
                    "id1",
                    "Locator.txt",
                    "UTF-8"));
            String subj = null;
            if((subj = AppController.assets.subjectField.getString()) != null){
                // A null subject, or one that is blank after trimming, falls back to the same
                // locale string used as the body heading.
                if(subj.trim().getBytes("UTF-8").length <= 0){
                    subj = LocaleStrings.getString(89);
                }
            }else{
                subj = LocaleStrings.getString(89);
            }
            mms.setSubject(subj);
                
            //..invia il messaggio
            connection.send(mms);
            
        }catch (IOException ioex){ 
            result = -4;
        }catch(Exception ex){ 
            result = -3;
        }finally{
            try{
                if(connection != null){ connection.close(); }
            }catch(Exception ex){ }
        }
        
        return (byte)result;        
    }
}

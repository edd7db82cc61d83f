/*
 * Stores cocktails and downloadable packs for one locale in MIDP record stores and answers the
 * list queries the MIDlet makes. The constructor runs openStores, which on first start seeds the
 * pack store from /res/Packs.cfg and the cocktail store from a bundled pack, and on later starts
 * reads both back. Either way it fills packTable, the sorted cocktailNames and a compact index in
 * buffer, which cocktailIds maps from each sorted position to a 7-byte entry. importPack streams a
 * pack into the store and is followed by rebuildList to show the new cocktails or rollbackImport
 * to remove them. Query methods refill the shared results Vector and matchFlags, so each call
 * overwrites the previous answer; category and ingredient queries read sortedData, which reload
 * builds.
 */
package com.velrerix.CocktailManager;

import com.siemens.mp.io.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Keeps the pack list and the per-language cocktail records in two MIDP record stores and mirrors
 * each cocktail's record id, pack byte, flags and type in an in-memory index of fixed
 * 7-byte entries held in buffer.
 */
public class CocktailStore {
	/**
	 * Opened and closed inside each method that uses them; a method that fails still closes its
	 * store in a finally block.
	 */
	private static RecordStore cocktailStore = null;
	private static RecordStore packStore = null;
	private	String storeName = null;
	/**
	 * Matches the 7-byte index entry size, though most offsets use the literal 7; it also sets the
	 * initial buffer capacity and the growth step in appendIndex.
	 */
	private	static byte recordSize=7;
	/**
	 * Extra entries added to the initial index capacity: with 3 packs the buffer starts at
	 * (7*3+20)*7 = 287 bytes, room for 41 entries.
	 */
	private	static byte headerSize=20;
	public static String baseUrl;
	public static byte packCount;
	/**
	 * Each row is {record id, shown name, state, flags, new flags, installed-language count, URL
	 * name}.
	 */
	public Object[][] packTable;
	/**
	 * Index entries packed back to back; entry n starts at byte n*7 and holds the record id
	 * big-endian, then the pack, flags and rating bytes.
	 */
	private byte[] buffer;
	/**
	 * Number of entries written to buffer; appendIndex writes at detailCount*7, so the entries
	 * form a dense prefix.
	 */
	private int detailCount;
	/**
	 * Display names in ascending compareTo order; position i here matches position i in list.
	 */
	private	String[] cocktailNames =null;
	/**
	 * Maps a sorted position to its slot in buffer; sortNames permutes it alongside the names, and
	 * removals renumber every slot above the removed one.
	 */
	private	int[] cocktailIds;
	private	Image[] images;
	/**
	 * Number of cocktails currently listed, which is the used length of cocktailNames and
	 * cocktailIds.
	 */
	private	int count = 0;
	/**
	 * Names and slots of cocktails stored by the last importPack and not yet merged by rebuildList
	 * or removed by rollbackImport.
	 */
	private	String[] pendingNames;
	private	int[] pendingIndexes;
	private	int pendingCount = 0;
	/**
	 * reload keeps enumerating only while this is true, so setLoading(false) from another thread
	 * stops it part way and leaves needsReload set.
	 */
	private boolean loading;
	/**
	 * Set by any change to the cocktail set; category and ingredient queries rebuild sortedData
	 * first while it is set.
	 */
	private boolean needsReload = true;
	/**
	 * Distinct categories in first-seen order; an element's position is the category id written
	 * into sortedData.
	 */
	private Vector categories = new Vector();
	/**
	 * Built by reload: per record an int name position, an int category id, an int count and that
	 * many ingredient ids.
	 */
	private byte[] sortedData;
	public static String language = null;
	public static int languageIndex = 0;
	public static int languageCount = 0;
	/**
	 * Chunk buffer for copying record bodies and pictures; each read moves at most 4000 bytes.
	 */
	byte[] transferBuffer = new byte[4000];
	/**
	 * One digit per entry of the last results, 1 when that cocktail is checked.
	 */
	private StringBuffer matchFlags = new StringBuffer();
	public static StringBuffer textBuffer = new StringBuffer();
	private List list;
	private List ingredientList;
	private CocktailManagerMIDlet midlet;
	/**
	 * Shared serializer for new record bytes; each writer resets byteBuffer before writing, so a
	 * record holds only its own bytes.
	 */
	private static final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	private static final DataOutputStream dataOut = new DataOutputStream(byteBuffer);
	private DataInputStream resourceIn;
	/**
	 * Reader over buffer; appendIndex rebuilds both streams when it replaces the array, since the
	 * old stream would keep reading the old bytes.
	 */
	ByteArrayInputStream indexStream;
	DataInputStream indexIn;
	public byte[] record;
	/**
	 * Returned by every name query, so a caller's Vector is cleared and refilled by the next
	 * query.
	 */
	private Vector results = new Vector();
	private Cocktail current;

	/**
	 * The store name is the prefix plus the locale, so locale en gives CocktailDetails_DB_en;
	 * textBuffer is static and is not cleared before the append.
	 */
	public CocktailStore(CocktailManagerMIDlet midlet) throws Exception {
		language=Localizer.locale;
		textBuffer.append("CocktailDetails_DB_").append(language);
		storeName=textBuffer.toString();
		this.midlet = midlet;
		openStores();
	}

	/**
	 * On first run both stores are built from bundled resources; later runs read them back.
	 */
	private void openStores() throws Exception {
		// Only whether each store exists decides below whether it is created or read back.
		String[] recordStoreNames = RecordStore.listRecordStores();
		boolean hasPackDb = false;
		boolean hasCocktailDb = false;
		boolean hasInvalidPack=false;
		if(recordStoreNames != null)
		{
			int length = recordStoreNames.length;
			for (int i = 0; i < length ; i++){
				if (recordStoreNames[i].equals("Packs_DB")) hasPackDb = true;
				if (recordStoreNames[i].equals(storeName)) hasCocktailDb = true;
			}
		}
		// Any failure while creating it deletes the half-built pack store, so the next start seeds
		// it again from the resource.
		if (hasPackDb == false){
			try{
				packStore = RecordStore.openRecordStore( "Packs_DB", true);
				byteBuffer.reset();
				String[][] array = readPackConfig();
				// The first record holds the download base URL and the second the language list, so
				// pack records start at id 3; updatePackRecord and the reopen loop both rely on that
				// order.
				if(array == null)throw new Exception("Cannot retrieve pack config info");
				baseUrl = array[0][0];
				dataOut.writeUTF(array[0][0]); // base URL
				record = byteBuffer.toByteArray();
				packStore.addRecord(record, 0, record.length);
				byteBuffer.reset();
				// readPackConfig makes row 1 languageCount*2 wide but fills only its first half,
				// so halving the length gives the language count: 3 languages make 6 columns,
				// giving 3.
				languageCount = array[1].length / 2;
				String lang = null;
				languageIndex = 0;
				dataOut.writeByte(languageCount);
				for(int i = 0; i < languageCount ; ++i){
					lang = array[1][i];
					// languageIndex stays 0 when the locale is not in the list.
					if(language.equals(lang))languageIndex = i;
					dataOut.writeUTF(lang);
				}
				record = byteBuffer.toByteArray();
				packStore.addRecord(record, 0, record.length);
				byteBuffer.reset();
				// Rows 0 and 1 of the config are not packs, so 5 rows give 3 packs.
				packCount = (byte)(array.length - 2);
				packTable = new Object[packCount][7];
				buffer = new byte[(recordSize*packCount+headerSize)*7];
				indexStream=new ByteArrayInputStream(buffer);
				indexIn=new DataInputStream(indexStream);
				String text=null;
				String file=null;
				// Each pack record repeats, per language, the two config strings, state 4 and two
				// zero bytes; the record id returned for it becomes the pack byte used everywhere
				// else.
				for(int i = 2 ; i < packCount+2 ; ++i){
					for(int j = 0 ; j < languageCount*2 ; j+=2){
						text = array[i][j]; file = array[i][j+1];
						dataOut.writeUTF(file);
						dataOut.writeUTF(text);
						dataOut.writeByte((byte)4); // type (uninstalled)
						dataOut.writeByte( (byte)0); // flags (0)
						dataOut.writeByte( (byte)0); // available flags
						if(languageIndex == (j/2)){String localized = file;}
					}
					record = byteBuffer.toByteArray();
					byteBuffer.reset();
					int packId = packStore.addRecord(record, 0, record.length);
					// Column 5 starts at 0 because no language has the pack installed yet.
					packTable[i-2][0]= new Byte((byte)packId);
					packTable[i-2][1]= array[i][languageIndex*2+1]; // localized name
					packTable[i-2][2]= new Byte((byte)4);
					packTable[i-2][3]= new Byte((byte)0); // flags
					packTable[i-2][4]= new Byte((byte)0);
					packTable[i-2][5]= new Byte((byte)0);
					packTable[i-2][6]= array[i][languageIndex*2]; // unlocalized text
				}
			}catch (RecordStoreFullException e) {
				try{packStore.closeRecordStore();}catch(Exception f){} // an open store is not deleted
				try{RecordStore.deleteRecordStore("Packs_DB");}catch(Exception f){}
				e.printStackTrace();
				throw e;
			}catch ( Exception e ){
				try{packStore.closeRecordStore();}catch(Exception f){} // an open store is not deleted
				try{RecordStore.deleteRecordStore("Packs_DB");}catch(Exception f){}
				e.printStackTrace();
				throw e;
			}finally{
				try {packStore.closeRecordStore();}catch (Exception e){}
				packStore=null;
				System.gc();
			}
		}else{
			try{
				// The record count minus the URL and language records gives the pack count.
				packStore = RecordStore.openRecordStore( "Packs_DB", false);
				packCount = (byte) (packStore.getNumRecords() - 2);
				packTable = new Object[packCount][7];
				buffer = new byte[(recordSize*packCount+headerSize)*7];
				indexStream=new ByteArrayInputStream(buffer);
				indexIn=new DataInputStream(indexStream);
				record = packStore.getRecord(1);
				DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(record));
				baseUrl = inputStream.readUTF();//base URL
				record = packStore.getRecord(2);
				inputStream = new DataInputStream(new ByteArrayInputStream(record));
				languageCount = inputStream.readByte();
				languageIndex = 0;
				// The loop ends with languageIndex at the locale's entry, or at languageCount when
				// no entry matches.
				for(languageIndex = 0; languageIndex < languageCount ; ++languageIndex){
					String libRes = inputStream.readUTF(); // just for comparing with current locale
					if(language.equals(libRes))break;
				}
				if(languageIndex >= languageCount)throw new Exception("Current Language not in List");
				// Pack records are read by consecutive ids 3 to packCount+2, and row i-3 keeps id
				// i in column 0.
				for(int i = 3 ; i <= packCount+2 ; ++i){
					record = packStore.getRecord(i);
					inputStream = new DataInputStream(new ByteArrayInputStream(record));
					byte imageCount = 0;
					for(int j = 0 ; j < languageCount ; ++j){
						String text=inputStream.readUTF(); // text
						String file=inputStream.readUTF(); // file
						byte type=inputStream.readByte();
						// State 5 marks an import and state 2 a deletion that did not finish; such
						// packs are removed once the cocktail list is loaded.
						if(type == 5 || type == 2)hasInvalidPack=true;
						// Counts the languages in which the pack is installed (state 1), which
						// becomes column 5.
						if(type==1)++imageCount;
						byte flags=inputStream.readByte(); // flags
						byte newFlags=inputStream.readByte(); // flags
						if(j == languageIndex){
							packTable[i-3][0]= new Byte((byte)i);
							packTable[i-3][1]= text; // localized name
							packTable[i-3][2]= new Byte(type);
							packTable[i-3][3]= new Byte(flags); // flags
							packTable[i-3][4]= new Byte(newFlags); // new flags
							packTable[i-3][6]= file; //unlocalized Name
						}
					}
					packTable[i-3][5]= new Byte(imageCount); // number of languages with the pack installed
				}
			}catch ( Exception e ){
				e.printStackTrace();
				throw new Exception("Error reading packs " + e.getMessage());
			}finally{
				try {packStore.closeRecordStore();}catch (Exception e){}
				packStore=null;
				System.gc();
			}
		}
		// The bundled resource holds an int count, then per cocktail a name, an int length and
		// that many body bytes.
		if(hasCocktailDb == false){
			try{
				textBuffer.delete(0,textBuffer.length());
				textBuffer.append("/res/").append("PreInstalledPack_").append(language).append(".cm");
				resourceIn = new DataInputStream(getClass().getResourceAsStream(textBuffer.toString()));
				cocktailStore = RecordStore.openRecordStore( storeName, true);
				int size = resourceIn.readInt();
				cocktailNames = new String[ size ];
				cocktailIds = new int[ size ];
				count = size;
				for(int i = 0; i < size ; ++i){
					byteBuffer.reset();
					String details = resourceIn.readUTF(); //name
					// Names taken so far fill the front of cocktailNames and indexOf skips the
					// null tail, so a repeated name in the resource gets a ~n suffix.
					details = uniqueName(details);
					dataOut.writeUTF(details); //name
					dataOut.writeByte((byte)0); // pack
					dataOut.writeByte((byte)0); // flags
					// The third header byte, the rating, starts at 1 for each stored cocktail.
					dataOut.writeByte((byte)1);
					int bytes = resourceIn.readInt(); // length
					int readCount=0;
					// read may return fewer bytes than asked, so the loop copies until the
					// declared length is reached.
					while (readCount < bytes){
						int bufferLength = bytes - readCount;
						if (bufferLength > transferBuffer.length) bufferLength =  transferBuffer.length ;
						int currentByteCount = resourceIn.read( transferBuffer, 0 , bufferLength);
						dataOut.write( transferBuffer, 0 , currentByteCount);
						readCount += currentByteCount;
					}
					record = byteBuffer.toByteArray();
					int recordId=cocktailStore.addRecord(record, 0, record.length);
					appendIndex(recordId,(byte)0,(byte)0,(byte)1);
					cocktailNames[i]=details;
					// Slot i is the entry appendIndex just wrote, because entries are appended in
					// the same order as i.
					cocktailIds[i]=i;
				}
				// Sorting after all appends keeps each id paired with its name.
				sortNames(cocktailNames,cocktailIds);
				list=midlet.createOptionList(cocktailNames,null);
			}catch (RecordStoreFullException e) {
				try{cocktailStore.closeRecordStore();}catch(Exception f){} // an open store is not deleted
				try{RecordStore.deleteRecordStore(storeName);}catch(Exception f){}
				e.printStackTrace();
				throw e;
			}catch ( Exception e ){
				try{cocktailStore.closeRecordStore();}catch(Exception f){} // an open store is not deleted
				try{RecordStore.deleteRecordStore(storeName);}catch(Exception f){}
				e.printStackTrace();
				throw e;
			}finally{
				try {resourceIn.close();}catch (Exception e){}
				try {cocktailStore.closeRecordStore();}catch (Exception e){}
				cocktailStore=null;
				System.gc();
			}
		}else{
			try{
				// Names and index entries follow enumeration order, which MIDP leaves undefined
				// without a comparator, so slots are assigned in arrival order.
				cocktailStore = RecordStore.openRecordStore( storeName, false);
				int size = cocktailStore.getNumRecords();
				cocktailNames = new String[size]; cocktailIds = new int[size]; count = size;
				images = new Image[size];
				RecordEnumeration re = cocktailStore.enumerateRecords(null, null, false);
				int i = 0;
				while(re.hasNextElement()) {
					int id = re.nextRecordId();
					record = cocktailStore.getRecord(id);
					ByteArrayInputStream bais =	new ByteArrayInputStream(record);
					DataInputStream inputStream = new DataInputStream(bais);
					String details = inputStream.readUTF(); //name
					appendIndex(id,inputStream.readByte(),inputStream.readByte(),inputStream.readByte()); // pack, flags, type
					cocktailNames[i]=details;
					cocktailIds[i]=i;
					++i;
				}
			sortNames(cocktailNames,cocktailIds);
			Cocktail cocktail=midlet.getCurrentCocktail();
			// Checked cocktails (flags 1) get the checked icon and the others none.
			for (i=0;i<count;++i){
				fillDetails(i,cocktail);
				images[i]=(cocktail.flags == 1 ? midlet.getCheckedIcon() : null);
			}
			list=midlet.createOptionList(cocktailNames,images);
			try {cocktailStore.closeRecordStore();}catch (Exception e){}
			// This runs after the list exists because deletePack removes rows from list and from
			// the name arrays.
			if(hasInvalidPack){
				for (int j = 0; j < packTable.length ; ++j){
					byte type=((Byte)packTable[j][2]).byteValue();
					// Only the current language's state is tested; val is the pack's record id.
					if(type==5 || type==2){
						byte val=((Byte)packTable[j][0]).byteValue();
						if(deletePack(val,false)==false)throw new Exception("Fatal Error in deleting corrupted pack id-" + val);
					}
				}
			}
			}catch ( Exception e ){
				e.printStackTrace();
				throw e;
			}finally{
				try {cocktailStore.closeRecordStore();}catch (Exception e){}
				cocktailStore=null;
				System.gc();
			}
		}
	}

	/**
	 * Reads one pack and returns 1 when the store or file system lacks space, 2 when imported, 3
	 * on failure. The stream holds an int progress maximum, the record and file bytes needed, and
	 * the cocktail count; then per cocktail an int progress value, a name, an int length with the
	 * record body, a picture name, and an int length with the picture bytes. On status 1 or 3 the
	 * loop still reads each cocktail but stores nothing, so the stream is consumed.
	 */
	public synchronized byte importPack(byte packIndex,DataInputStream inputStream){
		int status=2; // 1: not enough space, 2: imported, 3: failed
		needsReload=true;
		byte count=0;
		try{
			long start = 0; long end = 0; long diff = 0;
			midlet.setProgressMax(inputStream.readInt());
			midlet.updateProgress(1,diff);
			int recId;
			int recordBytes=inputStream.readInt(); // bytes needed in the record store
			int fileSize=inputStream.readInt(); // bytes needed on the file system
			// The count is cast to a byte; a value above 127 wraps negative and the array
			// allocations below throw, giving status 3.
			count=(byte)inputStream.readInt(); // number of cocktails
			boolean flag=true;
			String details=null;
			cocktailStore = RecordStore.openRecordStore( storeName, false);
			// More store space than recordBytes is required; an exactly equal amount counts as not
			// enough.
			if(cocktailStore.getSizeAvailable()<=recordBytes || File.spaceAvailable()<fileSize){
				status=1;
			}
			// State 5 is written before any cocktail, so an interrupted import is found and
			// deleted by openStores on the next start.
			if(status==2 && (updatePackRecord(packIndex,(byte)5,(byte)0,(byte)0))==false){
				status=3;
			}
			pendingNames=new String[count];
			pendingIndexes=new int[count];
			pendingCount=0;
			for(int i = 0; i < count ; ++i){
				// Reset per cocktail, but once status is 3 every later cocktail is skipped too.
				flag=(status==2);
				byteBuffer.reset();
				midlet.updateProgress(inputStream.readInt(), diff);
				start = System.currentTimeMillis();
				try{
					details = inputStream.readUTF(); //name
					details = uniqueName(details);
				}catch (Exception e){
					e.printStackTrace();
					status=3;
					flag=false;
				}
				// Same header as the bundled cocktails, except that the pack byte is this pack's
				// record id.
				dataOut.writeUTF(details); //name
				dataOut.writeByte(packIndex); // packindex
				dataOut.writeByte((byte)0); // flags
				dataOut.writeByte((byte)1);
				int bytes = inputStream.readInt(); // length
				int readCount=0;
				while (readCount < bytes){
					int bufferLength = bytes - readCount;
					if (bufferLength > transferBuffer.length) bufferLength =  transferBuffer.length ;
					int currentByteCount = inputStream.read( transferBuffer, 0 , bufferLength);
					dataOut.write( transferBuffer, 0 , currentByteCount);
					readCount += currentByteCount;
				}
				record = byteBuffer.toByteArray();
				if(flag){
					recId=cocktailStore.addRecord(record, 0, record.length);
					appendIndex(recId,packIndex,(byte)0,(byte)1);
					pendingNames[pendingCount]=details;
					// The entry just appended sits in the last slot, detailCount-1, which
					// rollbackImport reads later to find the record id.
					pendingIndexes[pendingCount]=detailCount-1;
					pendingCount++;
				}
				// Now its the picture saving
				File actionFile = new File();
				int returnValue=-1;
				readCount=0; // reset
				String pic=inputStream.readUTF();
				// A picture named x for pack 7 goes to a:/Pictures/7_x.
				String fullName = pathFor(packIndex,pic);
				try{
					// Names with separators, a colon or a dot entry are refused so the file stays
					// in the pictures folder; the bytes are still read to keep the stream aligned.
					if(!isPlainFileName(pic)) throw new Exception("Invalid picture name");
					returnValue = actionFile.open(fullName);
				}catch (Exception e){
					System.out.println("error opening pic file");
					e.printStackTrace();
					try {actionFile.close(returnValue);}catch (Exception f){}
				}
				bytes = inputStream.readInt(); // pic length
				// Picture bytes are consumed in every case but written only when the cocktail was
				// stored and the file opened.
				while (readCount < bytes){
					int bufferLength = bytes - readCount;
					if (bufferLength > transferBuffer.length) bufferLength =  transferBuffer.length ;
					int currentByteCount = inputStream.read( transferBuffer, 0 , bufferLength);
					if (currentByteCount < 0) { status=3; break; } // the pack ended inside the picture
					if (flag && returnValue >= 0) {
						try {
							actionFile.write(returnValue, transferBuffer,0 , currentByteCount);
						}
						catch (Exception e){
							System.out.println("Error occured when saving file ignoring");
							e.printStackTrace();
						}
					}
					readCount += currentByteCount;
				}
				try {
					if(returnValue >= 0) actionFile.close(returnValue);
				}catch (Exception e){
					e.printStackTrace();
					try {actionFile.close(returnValue);}catch (Exception f){}
				}
				end = System.currentTimeMillis();
	            // This duration is passed along with the next progress update.
	            diff = end - start;
			}
		}catch (Exception e){
			status=3;
			e.printStackTrace();
		}finally{
			try {cocktailStore.closeRecordStore();}catch (Exception e){}
			System.gc();
		}
		// Success sets state 1 with both counts equal to the imported count; getInstalledPacks
		// reports a difference once cocktails are deleted.
		if(status==2 && (updatePackRecord(packIndex,(byte)1,count,count)==false))status=3;
		return (byte)status;
	}

	/**
	 * Appends the pending cocktails to the current arrays, sorts them together and rebuilds the
	 * displayed list with its check icons. Pending slots already point at their index entries, so
	 * they join cocktailIds unchanged.
	 */
	public synchronized void rebuildList() {
		int size=count+pendingCount;
		String[] names = new String[size];
		int[] ids = new int[size];
		for(int i=0;i<count;++i) {
			names[i]=cocktailNames[i];
			ids[i]=cocktailIds[i];
		}
		int cursor=0;
		for(int i=count;i<size;++i) {
			names[i]=pendingNames[cursor];
			ids[i]=pendingIndexes[cursor];
			++cursor;
		}
		sortNames(names,ids);
		cocktailNames=names;
		cocktailIds=ids;
		count=size;
		Image[] images= new Image[count];
		Cocktail cocktail=midlet.getCurrentCocktail();
		for (int i=0;i<count;++i){
			fillDetails(i,cocktail);
			images[i]=(cocktail.flags == 1 ? midlet.getCheckedIcon() : null);
		}
		list=midlet.createOptionList(cocktailNames,images);
		pendingCount=0; // merged: a later rollback must not take them back out
	}

	public synchronized boolean rollbackImport(int packIndex){
		boolean success=true;
		// The pending entries are the last ones appended, so lowering detailCount drops them;
		// their bytes stay in buffer and are still read below.
		detailCount -= pendingCount;
		try{
			cocktailStore = RecordStore.openRecordStore( storeName, false);
			int recId;
			for(int i=0;i<pendingCount;++i){
				indexStream.reset();
				// pendingIndexes holds slots, so slot*7 is the entry offset and its first int is
				// the record id.
				indexIn.skip(pendingIndexes[i]*7);
				recId=indexIn.readInt();
				cocktailStore.deleteRecord(recId);
			}
			cocktailStore.closeRecordStore();
			// State 3 marks the pack uninstalled; when it was at state 1 the installed-language
			// count also drops, which deletePictures then reads.
			updatePackRecord((byte)packIndex,(byte)3,(byte)0,(byte)0);
			deletePictures(packIndex);
		} catch ( Exception e ){
			success=false;
			e.printStackTrace();
			System.out.println("Exception in rollback");
		}finally{
			pendingCount=0; pendingIndexes=null; pendingNames=null;
			try {cocktailStore.closeRecordStore();}catch (Exception e){}
			System.gc();
		}
		return success;
	}

	/**
	 * An empty or null pattern matches everything. With markedOnly only checked cocktails are
	 * returned. matchFlags gets one digit per result, in the same order.
	 */
	public synchronized Vector searchNames(String pattern, boolean markedOnly) throws Exception{
		// Matching is a case-insensitive prefix test, so pattern mo matches Mojito; current is the
		// MIDlet's shared Cocktail, overwritten for each row to read its flags.
		boolean empty=false;
		this.current=midlet.getCurrentCocktail();
		results.removeAllElements();
		matchFlags.delete(0,matchFlags.length());
		if(pattern == null || pattern.length() == 0) empty=true;
		String search= (pattern == null) ? "" : pattern.toLowerCase();
		int limit=count;
		for(int i=0;i < limit ; ++i){
			fillDetails(i,current);
			String name=cocktailNames[i];
			if(name.toLowerCase().startsWith(search) || (empty == true)){
				if((markedOnly) && (1 == current.flags)){
					results.addElement(name);
					matchFlags.append(1);
				}else if(markedOnly == false){
					results.addElement(name);
					matchFlags.append((current.flags == 1 ? 1 : 0));
				}
			}
		}
		return results;
	}

	/**
	 * Returns false when any pack is in state 3 or 4 for this language; packs in states 1, 2 and 5
	 * all pass.
	 */
	public synchronized boolean allPacksInstalled() {
		byte packType;
		for(int i=0;i< packCount;++i) {
			packType=((Byte)packTable[i][2]).byteValue();
			if (packType==3 || packType==4) return false;
		}
		return true;
	}

	/**
	 * Looks the name up in the displayed list, ignoring case; a list position equals the sorted
	 * position that loadDetails expects.
	 */
	public synchronized Cocktail findDetails(String name) {
		int i = indexOfInList(name, list);
		return loadDetails(i);
	}

	public synchronized Cocktail loadDetails(int index) { // reads the full record of a cocktail
		Cocktail cocktail=midlet.getCurrentCocktail();
		cocktail.clearIngredients();
		cocktail=fillDetails(index,cocktail);
		short k;
		String name=null;
		String amount=null;
		try {
			cocktailStore = RecordStore.openRecordStore( storeName, false);
			// The cocktail's recordId and packId are both
			// filled from the 7-byte index entry.
			record = cocktailStore.getRecord(cocktail.recordId);
			ByteArrayInputStream bais =	new ByteArrayInputStream(record);
			DataInputStream inputStream = new DataInputStream(bais);
			// Header order: title, pack, flags, rating, picture name, preparation, category, then
			// a short ingredient count.
			cocktail.title = inputStream.readUTF(); //name
			cocktail.packId=inputStream.readByte(); // pack
			cocktail.flags=inputStream.readByte(); // flags
			cocktail.rating=inputStream.readByte();
			cocktail.picture=inputStream.readUTF(); //picture
			// Bundled cocktails (pack 0) read their picture from /res/, others from a:/Pictures/.
			cocktail.picture=pathFor(cocktail.packId,cocktail.picture);
			cocktail.preparation=inputStream.readUTF(); //preparation
			cocktail.category=inputStream.readUTF(); //category
			k=inputStream.readShort();
			for(short i=0;i<k;++i) {
				// Each ingredient's leading flag byte is skipped here; reload uses it to choose
				// which ingredients are indexed.
				inputStream.readByte();
				amount=inputStream.readUTF();
				name=inputStream.readUTF();
				cocktail.ingredients.put(name,amount);
			}
		} catch ( Exception e ){
			e.printStackTrace();
			// A null title tells callers the read failed; the other fields keep whatever was read
			// before the failure.
			cocktail.title = null;
			return cocktail;
		}finally{
			try {cocktailStore.closeRecordStore();}catch (Exception e){}
			name=null;
			amount=null;
			System.gc();
		}
		return cocktail;
	}

	public synchronized boolean isDirty() {
		return needsReload;
	}

	/**
	 * Sets loading first, because reload stops as soon as loading is false.
	 */
	public synchronized void reloadIfDirty() {
		if(needsReload) {
			loading=true;
			reload();
		}
	}

	/**
	 * Not synchronized, so it can clear loading while reload holds the lock and end that reload
	 * early.
	 */
	public void setLoading(boolean loading){
		this.loading = loading;
		System.gc();
	}

	public synchronized Vector getCategories(){
		return categories;
	}

	/**
	 * Returns the lowercased names of cocktails whose category id equals index, each name once,
	 * with matchFlags in step. Names come in record enumeration order, not sorted order.
	 */
	public synchronized Vector getNamesByCategory(int index){
		boolean dupFlag;
		if(needsReload)reload();
		matchFlags.delete(0,matchFlags.length());
		results.removeAllElements();
		int count=this.count;
		ByteArrayInputStream bais = new ByteArrayInputStream(sortedData);
		DataInputStream inputStream = new DataInputStream(bais);
		int ingredients=0;
		int sIndex=0;
		int cIndex=0;
		int j=0;
		String name=null;
		Cocktail current=midlet.getCurrentCocktail();
		try{
			bais.reset();
			// Each sortedData record is read to its end, matched or not, so the next one starts at
			// the right offset.
			for(int i=0;i<count;++i){
				sIndex=inputStream.readInt();
				// sIndex is a sorted position, so fillDetails reads that cocktail's flags from its
				// index entry.
				current=fillDetails(sIndex,current);
				String search= cocktailNames[sIndex];
				cIndex=inputStream.readInt();
				if(cIndex==index){
					search=search.toLowerCase();
					int capacity=results.size();
					dupFlag=false;
					// Duplicates are found by a case-insensitive linear scan of the names
					// collected so far.
					for(j=0;j<capacity;++j) {
						name=(String)results.elementAt(j);
						if(name.toLowerCase().equals(search)){
							dupFlag=true;
							break;
						}
					}
					if(dupFlag==false){
						results.addElement(search);
						matchFlags.append((current.flags == 1 ? 1 : 0));
					}
				}
				ingredients=inputStream.readInt();
				for(j=0;j<ingredients;++j){
					sIndex=inputStream.readInt();
				}
			}
		}catch(Exception e){e.printStackTrace();}
		return results;
	}

	/**
	 * Returns the lowercased names of cocktails holding any selected ingredient, each name once,
	 * with matchFlags in step. sortedData is rescanned once for every selected ingredient, so two
	 * selections read it twice.
	 */
	public synchronized Vector getNamesByIngredients(){
		boolean dupFlag;
		if(needsReload)reload();
		results.removeAllElements();
		matchFlags.delete(0,matchFlags.length());
		int count=this.count;
		ByteArrayInputStream bais = new ByteArrayInputStream(sortedData);
		DataInputStream inputStream = new DataInputStream(bais);
		int ingredients=0;
		int sIndex=0;
		int cIndex=0;
		int j=0;
		// Positions in ingredientList are amount ids, because the list is built from the amounts
		// table in reload.
		int k=ingredientList.size();
		String name=null;
		Cocktail current=midlet.getCurrentCocktail();
		try{
			for(int i=0;i<k;++i){
				if(ingredientList.isSelected(i)){
					// Rewinds to the start of sortedData for each selected ingredient.
					bais.reset();
					for(j=0;j<count;++j){
						sIndex=inputStream.readInt();
						current=fillDetails(sIndex,current);
						name= cocktailNames[sIndex];
						cIndex=inputStream.readInt();
						ingredients=inputStream.readInt();
						for(int l=0;l<ingredients;++l){
							// Here sIndex holds an ingredient id, compared with the selected list
							// position i.
							sIndex=inputStream.readInt();
							if(sIndex==i){
								name=name.toLowerCase();
								int capacity=results.size();
								dupFlag=false;
								for(int n=0;n<capacity;++n) {
									String result=(String)results.elementAt(n);
									if(result.toLowerCase().equals(name)){
										dupFlag=true;
										break;
									}
								}
								if(dupFlag==false){
									results.addElement(name);
									matchFlags.append((current.flags == 1 ? 1 : 0));
								}
							}
						}
					}
				}
			}
		}catch(Exception e){e.printStackTrace();}
		return results;
	}

	/**
	 * Enumerates every record to write sortedData, fill categories and build the ingredient
	 * selection list from ingredients whose flag byte is 1. Returns false on failure, leaving the
	 * previous sortedData and ingredientList in place.
	 */
	private synchronized boolean reload(){
		long start=0; long end=0;
		int categoryId=-1;
		int amountId=-1;
		int categoryCount=0;
		int progress=0;
		byte flags=0x0;
		String search=null;
		String name=null;
		String resName=null;
		boolean dupFlag=false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
		DataOutputStream out2 = new DataOutputStream(baos2);
		boolean flag=true;
		categories.removeAllElements();
		// Table of ingredient names, first sized at four per cocktail and grown by 50 entries
		// whenever full.
		String[] amounts=new String[4*cocktailNames.length];
		int z=0;
		try{
			cocktailStore = RecordStore.openRecordStore( storeName, false);
			midlet.setProgressMax(cocktailStore.getNumRecords());
			RecordEnumeration re = cocktailStore.enumerateRecords(null, null, false);
			int index=0;
			int inc=0;
			int ingredients=0;
			int j=0;
			// When loading turns false the loop stops and the data built so far still replaces
			// sortedData.
			while(re.hasNextElement() && loading) {
				record = re.nextRecord();
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream inputStream = new DataInputStream(bais);
				search = inputStream.readUTF(); //cocktailName
				// The name's position comes from the sorted names, so sortedData points into
				// cocktailNames and list.
				index=indexOf(search,cocktailNames);
				flags=inputStream.readByte(); //pack
				flags=inputStream.readByte(); //flags
				flags=inputStream.readByte(); //type
				// Picture and preparation are skipped.
				inputStream.readUTF();
				inputStream.readUTF();
				// Categories compare trimmed and lowercased, so Rum Based and " rum based" share
				// one id.
				search=inputStream.readUTF().trim().toLowerCase();// category
				int limit=categories.size();
				for(inc=0;inc<limit;++inc) {
					resName=(String)categories.elementAt(inc);
					if(resName.toLowerCase().equals(search))break;
				}
				// A new category is appended, so its id equals the old size, which is the value
				// inc holds now.
				if(inc==limit)categories.addElement(capitalizeWords(search));
				out.writeInt(index); // index of name
				out.writeInt(inc); // index of category
				// category building done
				ingredients=inputStream.readShort();
				baos2.reset();
				int ss=0;
				for(j=0;j<ingredients;++j){
					byte amountFlag=inputStream.readByte();
					search=inputStream.readUTF();
					name=inputStream.readUTF().trim();
					// Only flag-1 ingredients are indexed; the others are still read to keep the
					// stream aligned.
					if(amountFlag==1){
						++ss;
						// Matching ignores case through indexOf, while the stored form is
						// capitalized.
						amountId=indexOf(name,amounts);
						if(amountId==-1){
							if(z==amounts.length){
								String[] temp=new String[amounts.length+50];
								for(int k=0;k<amounts.length;++k)temp[k]=amounts[k];
								amounts=temp;
							}
							amounts[z]=capitalizeWords(name);
							out2.writeInt(z++);
						}else out2.writeInt(amountId);
					}
					// ingredient building done
				}
				// The count goes before the ids, which were collected in baos2 for that reason.
				out.writeInt(ss);
				record=baos2.toByteArray();
				out.write(record,0,record.length);
				midlet.setProgressValue(progress++);
				Thread.yield();
			}
		// Cut down to the z names used, so list positions equal ingredient ids.
		String[] amountTemp = new String[z];
		for(int k=0;k<z;++k)amountTemp[k]=amounts[k];
		ingredientList=midlet.createSelectionList(amountTemp);
		sortedData = baos.toByteArray();
		}catch ( Exception e ){
			e.printStackTrace();
			flag=false;
		}finally{
			try {cocktailStore.closeRecordStore();}catch (Exception e){}
			System.gc();
		}
		// A stopped reload leaves needsReload true, so the next query builds again.
		if(loading)needsReload=false;
		return flag;
	}

	/**
	 * Lists this language's installed packs as name~#~d, where d is 1 when the remaining count
	 * (column 4) differs from the imported count (column 3): 10 imported and 2 deleted gives 10
	 * against 8, so d is 1.
	 */
	public synchronized Vector getInstalledPacks()throws Exception {
		int byteParam=0;
		byte p1=0; byte p2=0;
		int packLength=packTable.length;
		results.removeAllElements();
		for(int i=0;i<packLength;++i){
			byteParam=((Byte)packTable[i][2]).byteValue();
			if(byteParam==1){
				p1=((Byte)packTable[i][3]).byteValue();
				p2=((Byte)packTable[i][4]).byteValue();
				textBuffer.delete(0,textBuffer.length());
				textBuffer.append(packTable[i][1]).append("~#~").append((p1==p2 ? 0 : 1));
				results.addElement(textBuffer.toString());
			}
		}
		return results;
	}

	/**
	 * Finds the pack by its shown name, keeping the last match, and lists its cocktails in sorted
	 * order with matchFlags. Both pack values are signed bytes, so they compare equal for the same
	 * id.
	 */
	public synchronized Vector getNamesForPack(String packName) throws Exception{
		int byteParam=0;
		byte packIndex=-1;
		byte p1=0; byte p2=0;
		int packLength=packTable.length;
		int recId;
		byte flags;
		matchFlags.delete(0,matchFlags.length());
		try{
			results.removeAllElements();
			for(int i=0;i<packLength;++i){
				String name=(String)packTable[i][1];
				if(name.equals(packName))packIndex=((Byte)packTable[i][0]).byteValue();
			}
			int limit=0;
			limit=this.count;
			for(int i=0;i < limit ; ++i){
				indexStream.reset();
				// The entry of sorted position i sits at slot cocktailIds[i]; its fifth byte is
				// the pack.
				indexIn.skip(cocktailIds[i]*7);
				recId=indexIn.readInt();
				byteParam=indexIn.readByte();
				flags=indexIn.readByte();
				p1=indexIn.readByte();
				if(packIndex==byteParam){
					results.addElement(cocktailNames[i]);
					matchFlags.append((flags == 1 ? 1 : 0));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * Selects by the rating byte of each index entry; the offset slot*7+5 skips the record id and
	 * pack byte to land on flags. Names come from list, which stays in step with cocktailNames.
	 */
	public synchronized Vector getNamesByRating(int rating){
		matchFlags.delete(0,matchFlags.length());
		int limit=this.count;
		results.removeAllElements();
		int backOut=0;
		byte flags;
		try{
			for(int i=0;i<limit;++i){
				indexStream.reset();
				indexIn.skip(cocktailIds[i]*7+5);
				flags=indexIn.readByte(); // flags
				backOut=indexIn.readByte(); // type
				if(rating==backOut){
					results.addElement(list.getString(i));
					matchFlags.append((flags==1 ? 1 : 0));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}


	public synchronized StringBuffer getMatchFlags() {
		return matchFlags;
	}


	/**
	 * Appends an entry at slot detailCount, growing buffer by seven entries when full. The record
	 * id is split big-endian by division and the byte cast keeps the low 8 bits, so 300 is stored
	 * as 0, 0, 1, 44 and readInt gives 1*256+44 = 300.
	 */
	public synchronized void appendIndex(int recordId, byte packIndex, byte flags,byte type) {
		int index=detailCount*7;
		// Growth copies only the used bytes and replaces the streams, which still referred to the
		// old array.
		if(index+7>buffer.length) {
			byte[] temp=new byte[index+7*recordSize];
			System.arraycopy(buffer, 0, temp, 0, index);
			buffer=temp;
			indexStream=new ByteArrayInputStream(buffer);
			indexIn=new DataInputStream(indexStream);
			System.gc();
		}
		buffer[index]=(byte)(recordId/(256*256*256));
		buffer[index+1]=(byte)(recordId/(256*256));
		buffer[index+2]=(byte)(recordId/(256));
		buffer[index+3]=(byte)(recordId);
		buffer[index+4]=(byte)(packIndex);
		buffer[index+5]=(byte)flags;
		buffer[index+6]=(byte)type;
		detailCount++;
	}

	/**
	 * Reads the entry of sorted position index into cocktail and sets cocktail.index to that
	 * position; a failure is printed and leaves the remaining fields unchanged.
	 */
	public synchronized Cocktail fillDetails(int index, Cocktail cocktail){
		try{
			cocktail.index=index;
			indexStream.reset();
			// Skipping the underlying stream also moves indexIn, since DataInputStream reads
			// straight from it.
			indexStream.skip(cocktailIds[index]*7);
			cocktail.recordId=indexIn.readInt();
			cocktail.packId=indexIn.readByte();
			cocktail.flags=indexIn.readByte();
			cocktail.rating=indexIn.readByte();
		} catch(Exception e) {e.printStackTrace();}
		return cocktail;
	}

	/**
	 * Inverse of fillDetails: writes recordId, packId, flags and rating back to the slot of
	 * cocktail.index, so index-based queries see the change.
	 */
	public synchronized void writeIndex(Cocktail cocktail) {
		int index=0;
		int offset=0;
		try {
			index=cocktailIds[cocktail.index];
			offset=index*7;
			indexStream.reset();
			indexStream.skip(offset);
			buffer[offset]=(byte)(cocktail.recordId/(256*256*256));
			offset++;
			buffer[offset]=(byte)(cocktail.recordId/(256*256));
			offset++;
			buffer[offset]=(byte)(cocktail.recordId/256);
			++offset;
			buffer[offset]=(byte)(cocktail.recordId);
			++offset;
			buffer[offset]=(byte)cocktail.packId;
			++offset;
			buffer[offset]=(byte)cocktail.flags;
			++offset;
			buffer[offset]=(byte)(cocktail.rating);
		} catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * Returns false for a bundled cocktail (pack 0) when at least one pack exists, and true
	 * otherwise.
	 */
	public synchronized boolean isDeletable(int index){
		Cocktail cocktail=midlet.getCurrentCocktail();
		cocktail=fillDetails(index,cocktail);
		index=-1;
		for(int i=0;i<packCount;++i){
			if(cocktail.packId==0)return false;
		}
		return true;
	}

	/**
	 * A name's position in cocktailNames equals its list position; an unknown name gives -1.
	 */
	public synchronized boolean isDeletableByName(String search){
		int index=indexOf(search,cocktailNames);
		return isDeletable(index);
	}

	/**
	 * Removes the entry of sorted position index by moving every later entry down seven bytes and
	 * lowering detailCount. The bytes moved are count*7 minus the end of the removed entry, so
	 * count must still hold its old value. Slots above the removed one drop by one, so callers
	 * lower those cocktailIds values themselves.
	 */
	public synchronized void removeIndex(int index) {
		try {
			int offset=cocktailIds[index]*7;
			indexStream.reset();
			indexStream.skip(offset);
			System.arraycopy(buffer,7*cocktailIds[index]+7,buffer,7*cocktailIds[index],count*7-(7*cocktailIds[index]+7));
			detailCount--;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the rating on the MIDlet's current cocktail, which must already be filled by
	 * loadDetails, and stores it with saveDetails.
	 */
	public synchronized void setRating(int rating){
		current=midlet.getCurrentCocktail();
		current.rating=(byte)rating;
		saveDetails(current);
	}

	/**
	 * Flips the current cocktail's flag between 0 and 1, swaps the check icon at its list position
	 * and writes the change to both the record and the index.
	 */
	public synchronized void toggleSelected(){
		current=midlet.getCurrentCocktail();
		String search=list.getString(current.index);
		if(current.flags==0){
			current.flags=1;
			list.set(current.index,search,midlet.getCheckedIcon());
		}else {
			current.flags=0;
			list.set(current.index,search,null);
		}
		saveDetails(current);
	}

	/**
	 * Rewrites the record, keeping the stored pack byte and the ingredients but taking
	 * title, flags, rating, preparation and category from current; the picture kept is the raw stored
	 * name, not the expanded path.
	 */
	private synchronized void saveDetails(Cocktail current){
		int ingredientCount=0;
		int indexParam=-1;
		String str=null;
		String name=null;
		String amount=null;
		try {
			cocktailStore = RecordStore.openRecordStore( storeName, false);
			byteBuffer.reset();
			// Old values are read in order to stay aligned; pack, picture and ingredients come
			// from the stored record, the other fields from current.
			byte[] temp=cocktailStore.getRecord(current.recordId);
			ByteArrayInputStream bais = new ByteArrayInputStream(temp);
			DataInputStream inputStream = new DataInputStream(bais);
			str=inputStream.readUTF(); //cocktailName
			dataOut.writeUTF(current.title); //cocktailName
			indexParam=inputStream.readByte(); //pack
			current.packId=(byte)indexParam;
			dataOut.writeByte((byte)indexParam);
			indexParam=inputStream.readByte(); //flags
			dataOut.writeByte((byte)current.flags);
			indexParam=inputStream.readByte(); //rating
			dataOut.writeByte((byte)current.rating);
			str=inputStream.readUTF(); // picture
			current.picture=str;
			dataOut.writeUTF(current.picture); // picture
			current.picture=pathFor(current.packId,current.picture);
			str=inputStream.readUTF(); //preparation
			dataOut.writeUTF(current.preparation); //preparation
			str=inputStream.readUTF(); //category
			dataOut.writeUTF(current.category); //category
			ingredientCount=inputStream.readShort();
			dataOut.writeShort((short)ingredientCount);
			for(short i=0;i<ingredientCount;++i){
				indexParam=inputStream.readByte();
				dataOut.writeByte((byte)indexParam);
				amount=inputStream.readUTF();
				dataOut.writeUTF(amount);
				name=inputStream.readUTF();
				dataOut.writeUTF(name);
				current.ingredients.put(name,amount);
			}
			record = byteBuffer.toByteArray();
			cocktailStore.setRecord(current.recordId, record, 0, record.length);
			// Keeps the in-memory entry in step with the rewritten record.
			writeIndex(current);
			bais.reset();
			byteBuffer.reset();
		}catch ( Exception e ){
			e.printStackTrace();
			return;
		}finally{
			try {cocktailStore.closeRecordStore();}catch (Exception e){}
			System.gc();
		}
	}

	/**
	 * Trims the name and uppercases its first character and each character that follows a space:
	 * "dry  gin mix" becomes "Dry  Gin Mix". Null returns null; an empty or all-space name throws
	 * because character 0 does not exist. It clears and reuses the shared textBuffer.
	 */
	public static String capitalizeWords( String name )	{
		if( name == null ) return null;
		name = name.trim();
		boolean space=false;
		int i=0;
		int limit=name.length();
		textBuffer.delete(0,textBuffer.length());
		textBuffer.append(name);
		textBuffer.setCharAt(0,Character.toUpperCase( textBuffer.charAt(0))) ;
		if (limit > 1) {
			for( i=1; i<limit ;++i){
				// space stays true across a run of spaces, so the first non-space after it is
				// raised.
				if(space==true && textBuffer.charAt(i)!= ' '){
					textBuffer.setCharAt(i,Character.toUpperCase( textBuffer.charAt(i) )) ;
					space=false;
				}
				if(textBuffer.charAt(i)== ' ')space=true;
			}
		}
		return textBuffer.toString();
	}

	/**
	 * The case-insensitive lookup gives the sorted position that deleteCocktail needs.
	 */
	public synchronized boolean deleteByName(String name){
		int index=indexOf(name,cocktailNames);
		return deleteCocktail(index);
	}

	/**
	 * Updates the pack counts, removes the cocktail from the index, list and arrays, deletes its
	 * record and, when this language is the only one with the pack installed, its picture file.
	 * Returns false if the pack update or the store deletion fails.
	 */
	public synchronized boolean deleteCocktail(int index){
		needsReload=true;
		boolean success=true;
		Cocktail cocktail=midlet.getCurrentCocktail();
		cocktail.clearIngredients();
		cocktail=fillDetails(index,cocktail);
		byte packId=-1;
		boolean flag=false;
		int j=0;
		// Finds the pack row whose record id equals the cocktail's pack byte.
		for(j=0;j< packCount;++j){
			packId=((Byte)packTable[j][0]).byteValue();
			if(packId==cocktail.packId){
				flag=true;
				break;
			}
		}
		Byte byteParam=(Byte)packTable[j][4];
		byte installed=((Byte)packTable[j][5]).byteValue(); // before the update below lowers it
		// Deleting the last remaining cocktail marks the pack uninstalled (state 3); otherwise the
		// state stays 1 and the remaining count drops by one.
		if(byteParam.byteValue()==1) success=updatePackRecord(packId,(byte)3,(byte)0,(byte)0);
		else success=updatePackRecord(packId,(byte)1,((Byte)packTable[j][3]).byteValue(),(byte)(byteParam.byteValue()-1));
		if(success){
			try {
				// removeIndex runs before --count because it sizes the shift with the old count.
				removeIndex(cocktail.index);
				this.list.delete(cocktail.index);
				for(int i=cocktail.index;i<count-1;++i){
					cocktailNames[i]=cocktailNames[i+1];
				}
				cocktailNames[count-1]=null;
				// The slot read here is the one removeIndex freed; slots above it are lowered to
				// follow the shifted entries.
				int temp = cocktailIds[cocktail.index];
				for(int i=cocktail.index;i<count-1;++i){
					cocktailIds[i]=cocktailIds[i+1];
				}
				--count;
				for(int i=0;i<count;++i){
					if(cocktailIds[i] > temp)--cocktailIds[i];
				}
				cocktailStore = RecordStore.openRecordStore( storeName, false);
				// The record is fetched before deletion so its picture name can be read below.
				record = cocktailStore.getRecord(cocktail.recordId);
				cocktailStore.deleteRecord( cocktail.recordId );
				cocktailStore.closeRecordStore();
			}catch ( Exception e ){
				success=false;
				e.printStackTrace();
			}finally{
				try {cocktailStore.closeRecordStore();}catch (Exception e){}
				System.gc();
			}
			// Picture files are named only by pack and picture, so all languages share them; the
			// file is removed only when a single language had the pack installed.
			if(installed==1){
				try {
					DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(record));
					inputStream.readUTF();
					inputStream.readByte();	inputStream.readByte();	inputStream.readByte();
					String pictureName = inputStream.readUTF();
					cocktail.picture = pathFor(cocktail.packId,pictureName);
					if(isPlainFileName(pictureName)) File.delete(cocktail.picture);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		return success;
	}


	/**
	 * Deletes the first pack whose shown name equals name exactly, pictures included; returns
	 * false when none matches.
	 */
	public synchronized boolean deletePackByName(String name) {
		int length = packTable.length;
		for (int i= 0; i < length ; ++i){
			String rec = (String)packTable[i][1];
			if (rec.equals(name)) return deletePack(((Byte)packTable[i][0]).byteValue(),true);
		}
		return false;
	}

	/**
	 * Marks the pack as being deleted (state 2), removes its cocktails from the store, index and
	 * list, then marks it uninstalled (state 3). A stop between the two updates leaves state 2,
	 * which openStores treats as a pack to delete again. Pictures are removed only when picNeeded
	 * is set.
	 */
	public synchronized boolean deletePack(byte packIndex, boolean picNeeded){
		needsReload=true;
		boolean success=true;
		success=updatePackRecord(packIndex,(byte)2,(byte)0,(byte)0);
		if(success){
			try {
				indexStream.reset();
				int length=this.list.size();
				int recId=-1;
				int pack=-1;
				int i=-1;
				cocktailStore = RecordStore.openRecordStore( storeName, false);
				i=0;
				byte flags=0;
				int limit=this.count;
				// i advances only when no row was removed, because a removal shifts the next
				// cocktail into position i.
				while(i < limit) {
					indexStream.reset();
					indexIn.skip(cocktailIds[i]*7);
					recId=indexIn.readInt();
					pack=indexIn.readByte();
					flags=indexIn.readByte();
					flags=indexIn.readByte();
					if(packIndex==pack){
						removeIndex(i);
						this.list.delete(i);
						for(int j=i;j<this.count-1;++j)cocktailNames[j]=cocktailNames[j+1];
						cocktailNames[this.count-1]=null;
						int ct = this.cocktailIds[i];
						for(int j=i;j<this.count-1;++j)this.cocktailIds[j]=this.cocktailIds[j+1];
						--this.count;
						for(int j=0;j<this.count;++j){if(this.cocktailIds[j] > ct)--this.cocktailIds[j];}
						cocktailStore.deleteRecord(recId);
						--limit;
					}else ++i;
				}
			}catch ( Exception e ){
				success=false;
				e.printStackTrace();
			}finally{
				try {cocktailStore.closeRecordStore();}catch (Exception e){}
				System.gc();
			}
			// Going from state 2 to 3 leaves the installed-language count alone; it already
			// dropped when the pack left state 1.
			if(success)success=updatePackRecord(packIndex,(byte)3,(byte)0,(byte)0);
			if ((success == true) && (picNeeded)) deletePictures(packIndex);
		}
		return success;
	}

	/**
	 * Deletes files in a:/Pictures/ whose names start with packId_ once no language has the pack
	 * installed; for pack 7, 7_x matches but 17_x does not.
	 */
	private synchronized void deletePictures(int packId) {
		int i = 0;
		for(i=0;(i < packCount) ; ++i)
		if (packId == ((Byte)packTable[i][0]).byteValue()) break;
		try {
			// Column 5 counts the languages with the pack installed; only 0 allows the deletion.
			if (((Byte)packTable[i][5]).byteValue() == 0) {
				textBuffer.delete(0,textBuffer.length());
				textBuffer.append(packId).append('_');
				String search=textBuffer.toString();
				String[] allNames = File.list("a:/Pictures/");
				int l=allNames.length;
				for(i=0;i<l;++i) {
					if (allNames[i].startsWith(search)) {
						textBuffer.delete(0,textBuffer.length());
						textBuffer.append("a:/Pictures/").append(allNames[i]);
						File.delete(textBuffer.toString());
					}
				}
			}
		}catch ( Exception e ){
			System.out.println("cannot delete image");
			e.printStackTrace();
			return;
		}finally{
			System.gc();
		}
	}

	/**
	 * Writes state, newFlag and flags into the three bytes of the current language's entry in pack
	 * record index, copies every other language's entry unchanged, then mirrors the values into
	 * packTable columns 2 to 4. index is the pack's record id, not a table row.
	 */
	private synchronized boolean updatePackRecord(byte index, byte state, byte newFlag, byte flags ) {
		int val=0;
		boolean success=true;
		try {
			packStore = RecordStore.openRecordStore( "Packs_DB", false);
			record = packStore.getRecord(index);
			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream inputStream = new DataInputStream(bais);
			byteBuffer.reset();
			for(int i=0;i<languageCount;++i){
				String text=inputStream.readUTF();
				dataOut.writeUTF(text);
				text=inputStream.readUTF();
				dataOut.writeUTF(text);
				// The old bytes are read only to skip past them.
				if(i==languageIndex){
					dataOut.writeByte((byte)state);
					val=inputStream.readByte();
					dataOut.writeByte((byte)newFlag);
					val=inputStream.readByte();
					dataOut.writeByte((byte)flags);
					val=inputStream.readByte();
				}else{
					dataOut.writeByte((byte)inputStream.readByte());
					dataOut.writeByte((byte)inputStream.readByte());
					dataOut.writeByte((byte)inputStream.readByte());
				}
			}
			record = byteBuffer.toByteArray();
			packStore.setRecord(index, record, 0, record.length);
		}catch ( Exception e ){
			e.printStackTrace();
			success=false;
		}finally{
			try {packStore.closeRecordStore();}catch (Exception e){}
			System.gc();
		}
		// packTable changes only after the stored record was rewritten.
		if(success){
			int j=0;
			for(j=0;(j < packCount) ; ++j)
			if (index == ((Byte)packTable[j][0]).byteValue()) break;
			byte installState=((Byte)packTable[j][2]);
			// Leaving state 1 lowers the installed-language count; a pack in any other state was
			// not counted.
			if(state!=1 && installState==1) packTable[j][5]= new Byte((byte)(((Byte)packTable[j][5]).byteValue()-1));
			if(state==1 && installState!=1)packTable[j][5]= new Byte((byte)(((Byte)packTable[j][5]).byteValue()+1));
			packTable[j][2]= new Byte(state); // state
			packTable[j][3]= new Byte(newFlag);
			packTable[j][4]= new Byte(flags);
		}
		return success;
	}

	/**
	 * Reads /res/Packs.cfg: a pack count byte, a language count byte, the base URL, one name per
	 * language, then two strings per language for each pack. Row 0 holds the URL, the first half
	 * of row 1 the language names, and rows 2 onward the packs.
	 */
	public synchronized String[][] readPackConfig() throws Exception{
		byte languageCount, packCount;
		String[][] array=null;
		String cp=null;
		try{
			resourceIn = new DataInputStream(getClass().getResourceAsStream("/res/Packs.cfg"));
			packCount = resourceIn.readByte(); // number of packs
			languageCount = resourceIn.readByte(); // number of languages
			// Rows are languageCount*2 wide so that pack rows fit their string pairs; rows 0 and 1
			// leave columns unused.
			array = new String[packCount+2][languageCount*2];
			array[0][0] = resourceIn.readUTF(); // base URL
			for(int i = 0 ; i < languageCount ; ++i){
				cp = resourceIn.readUTF(); // languagename
				array[1][i] = cp;
			}
			for(int i = 2 ; i < packCount+2 ; ++i){
				for(int j = 0; j < languageCount*2 ; ++j){
					cp = resourceIn.readUTF();
					array[i][j] = cp;
				}
			}
			try {resourceIn.close();}catch(Exception e){}
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			try {resourceIn.close();}catch(Exception e){}
		}
		return array;
	}

	/**
	 * Returns the trimmed name when no listed name equals it ignoring case, else the name plus ~id
	 * for the first free id: with Mojito and Mojito~1 taken, Mojito becomes Mojito~2. Null or
	 * blank names throw.
	 */
	public synchronized String uniqueName(String name) throws Exception{
		if(name == null || name.trim().length() == 0) throw new Exception("Cocktail Name is null");
		name=name.trim();
		if(indexOf(name,cocktailNames) == -1) return name;
		short id = 0;
		while (true){
			int len = name.lastIndexOf('~');
			if (len == -1) {
				// Without a ~ in the name, ids count up from 1.
				++id;
			} else
				try	{
					// If the name already ends in "~n", the first try uses n+1 on that whole name
					// and each later try one more, so suffixes stack as "~n~m".
					id = (short) Math.max(id, name.length() > len ? Short.parseShort(name.substring(len + 1)) : ++id);
					++id;
				} catch (NumberFormatException e)	{
					// When the text after the last ~ is not a number, id just counts up.
					++id;
				}
			String temp=name + '~' + id;
			if(indexOf(temp,cocktailNames) == -1) return temp;
		}
	}

	/**
	 * Returns the first position whose non-null entry equals search ignoring case, or -1; null
	 * entries are skipped, so partly filled arrays can be searched.
	 */
	public synchronized int indexOf(String search,String[] string) {
		search=search.toLowerCase();
		int l=string.length;
		for(int i=0;i<l;++i){
			String str=string[i];
			if(str!=null && str.toLowerCase().equals(search))return i;
		}
		return -1;
	}

	/**
	 * The same case-insensitive match, against the displayed strings of l.
	 */
	public synchronized int indexOfInList(String search, List l){
		search=search.toLowerCase();
		int length=l.size();
		for(int i=0;i<length;++i){
			String ret=l.getString(i).toLowerCase();
			if(ret.equals(search))return i;
		}
		return -1;
	}

	/**
	 * Accepts only a non-empty name without /, \, : and other than . or .., so a path built from
	 * it stays directly in the pictures folder.
	 */
	private static boolean isPlainFileName(String name){
		return name != null && name.length() > 0
			&& name.indexOf('/') == -1 && name.indexOf('\\') == -1 && name.indexOf(':') == -1
			&& !name.equals(".") && !name.equals("..");
	}

	/**
	 * Pack 0 is the bundled set, whose pictures are resources: (0, x.png) gives /res/x.png and (7,
	 * x.png) gives a:/Pictures/7_x.png. The result is copied out of the shared textBuffer, which
	 * is cleared first.
	 */
	public static String pathFor(int packIndex, String cocktailId){
		textBuffer.delete(0,textBuffer.length());
		if(packIndex==0)textBuffer.append("/res/").append(cocktailId);
		else textBuffer.append("a:/Pictures/").append(packIndex).append('_').append(cocktailId);
		return textBuffer.toString();
	}

	/**
	 * Bubble sort by String.compareTo, so the order is case-sensitive and uppercase letters sort
	 * before lowercase; each swap moves indexes with names so the pairing holds. Every name must
	 * be non-null.
	 */
	public void sortNames(String[] names,int[] indexes){
		int end = names.length-1;
		String temp1 ;
		String temp2 ;
		for(int j=end;j>0;--j){
			for(int i=0; i<j; ++i){
				temp1 = names[i] ;
				temp2 = names[i+1] ;
				if(temp1.compareTo(temp2) > 0){
					names[i] = temp2 ;
					names[i+1] = temp1 ;
					int tmp = indexes[i];
					indexes[i] = indexes[i+1] ;
					indexes[i+1]=tmp;
				}
			}
		}
		temp1 = null ; temp2 = null; System.gc();
	}


	/**
	 * Closes both stores, ignoring any error, including one from a null field.
	 */
	public void closeStores(){
		try {packStore.closeRecordStore();}catch (Exception e){}
		try {cocktailStore.closeRecordStore();}catch(Exception e){}
	}

}

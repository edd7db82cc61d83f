package com.velrerix.CocktailManager;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * DownloadWorker class manages the process of file downloading, connection
 * state check and trying to reconnect when necessary
 * 
 * 
 */
public class DownloadWorker implements Runnable {

	/** Reference to the MIDlet that is notified about state changes */
	private CocktailManagerMIDlet midlet;

	/** The Cocktail Store object that contains the cocktail data */
	private CocktailStore dataStore = null;

	private Cocktail cocktail;

	/**
	 * Index of the row in the pack table that is being processed, i.e. read and
	 * save into the database
	 */
	public static int rowIndex = 0;

	/** Index of the row that is being changed; it might be the same as done */
	public static int currentRow = 0;

	/** Number of packs installed since the download started */
	public static int installedCount = 0;

	/** Id of the pack being imported */
	private byte packId = 0;

	/** Cached name of the pack being processed */
	private String currentName;
	
	/** Url of the file being processed */
	private String url = null;

	/** State of the thread, reflecting it's internal state */
	private byte state;

	/** The next pack is being requested from the server */
	public static final byte CONNECT = 1;

	/** Downloaded file is being read */
	public static final byte READ = 2;

	/** Waiting state, the thread only sleeps */
	public static final byte WAIT = 3;

	/** Reading has been canceled */
	public static final byte STOP_READ = 7;

	/** Download process has been canceled */
	public static final byte CANCEL = 12;

	/**
	 * String buffer used to concatenate strings but prevent from constantly
	 * generation new String objects, used to build the file urls
	 */
	private StringBuffer pathBuilder = new StringBuffer();

	/** HTTP connection */
	private HttpConnection connection = null;

	/** Stream to read the file itself */
	private DataInputStream input = null;

	/** Switches thread on or off when set false */
	private boolean running = false;

	public DownloadWorker(CocktailManagerMIDlet midlet) {
		this.midlet = midlet;
		dataStore = CocktailManagerMIDlet.cache;
		rowIndex = 0;
		cocktail = CocktailManagerMIDlet.currentCocktail;
		state = WAIT;
	}

	public void start() {
		installedCount = 0;
		currentRow =  0;
		rowIndex = 0;
		state = WAIT;
		running = true;
		new Thread(this).start();
	}

	/**
	 * Runs the state machine of the download process
	 */
	public void run() {
		// State is changed both by this thread and by cancelDownload, stopReading and retry from
		// other threads; checks after blocking calls are made under the lock so a cancel during
		// the network call wins.
		try {
			int responseCode = 0;
			while (running) {
				switch (state) {
				case CONNECT:
					if (rowIndex < CocktailStore.packCount) {
						currentRow = rowIndex;
						packId = ((Byte) dataStore.packTable[currentRow][0])
								.byteValue();
						currentName = (String) dataStore.packTable[currentRow][1];

						// only packs in state 3 or 4 are downloaded
						Byte packState = (Byte) dataStore.packTable[currentRow][2];
						if (packState.byteValue() == 3
								|| packState.byteValue() == 4) {
							url = buildUrl((String) dataStore.packTable[currentRow][6]);
							responseCode = openConnection(url);

							synchronized (this) {
								// openConnection may block for a long time, so the state is
								// re-checked here; if it is no longer CONNECT a cancel happened
								// and the result is dropped.
								if (state == CONNECT) {
									// A 200 response parks the thread in WAIT until
									// the MIDlet moves it on; rowIndex is advanced now so the next
									// pass takes the following pack.
									if (responseCode == 200) {
										changeState(CONNECT,
												WAIT);
										rowIndex++;
										// The first transition is tried and the second is used
										// only when the MIDlet is not in the first source state.
										if (!midlet.changeState((byte) 27, (byte) 21)) {
											midlet.changeState((byte) 36, (byte) 21);
										}
									} else if (responseCode == -1) {
										if (!midlet.changeState((byte) 27, (byte) 24)) {
											midlet.changeState((byte) 36, (byte) 24);
										}
										changeState(CONNECT,
												WAIT);
									} else {
										closeConnection();
										changeState(CONNECT,
												CONNECT);
										rowIndex++;
									}
								}
							}
						} else {
							changeState(CONNECT, CONNECT);
							rowIndex++;
						}
					} else {
						running = false;
						midlet.changeState((byte) 27, (byte) 25);
						rowIndex = 0;
					}
					break;
				case READ:
					byte result = readFile(url);
					synchronized (this) {
						// stopReading changed the state while importPack was running, so the
						// import result is cleaned up here without telling the MIDlet.
						if (state == STOP_READ && result == 2) {
							dataStore.rebuildList();
						} else if (state == STOP_READ && result == 3) {
							try {
								dataStore.rollbackImport(packId);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else if (state == READ) {
							if (result == 1) {
								changeState(READ, STOP_READ);
								if (!midlet.changeState((byte) 29, (byte) 30)
										&& !midlet.changeState((byte) 32, (byte) 30)
										&& !midlet.changeState((byte) 3, (byte) 30)
										&& !midlet.changeState((byte) 29, (byte) 30)) {
									midlet.changeState((byte) 37, (byte) 30);
								}
							} else if (result == 3) {
								try {
									dataStore.rollbackImport(packId);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								changeState(READ, STOP_READ);
								if (!midlet.changeState((byte) 29, (byte) 31)
										&& !midlet.changeState((byte) 32, (byte) 31)
										&& !midlet.changeState((byte) 3, (byte) 31)
										&& !midlet.changeState((byte) 29, (byte) 31)) {
									midlet.changeState((byte) 37, (byte) 31);
								}
							} else {
								// Any import result other than 1 or 3 counts as success: the list
								// is rebuilt and the worker goes back to the next pack.
								dataStore.rebuildList();
								installedCount++;
								changeState(READ, CONNECT);
								if (!midlet.changeState((byte) 29, (byte) 27)
										&& !midlet.changeState((byte) 32, (byte) 27)
										&& !midlet.changeState((byte) 3, (byte) 27)
										&& !midlet.changeState((byte) 29, (byte) 27)) {
									midlet.changeState((byte) 37, (byte) 27);
								}
							}
						}
					}
					break;
				case WAIT:
					try {
						// Idle polling; another thread moves the state out of WAIT.
						Thread.sleep(100);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case STOP_READ:
					running = false;
					closeConnection();
					break;
				case CANCEL:
					running = false;
					closeConnection();
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void closeConnection() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			connection = null;
			System.gc();
		}
	}

	public int openConnection(String url) {
		try {
			connection = (HttpConnection) Connector
					.open(url);
			return connection.getResponseCode();
		} catch (Exception ex) {
			return -1;
		}
	}

	private byte readFile(String fileName) {
		// 3 (failed) is returned when opening the stream or the import throws, so the READ branch
		// rolls the pack back.
		byte returnValue = 3;
		try {
			input = new DataInputStream(connection
					.openInputStream());
			returnValue = dataStore.importPack(packId, input);
			return returnValue;
		} catch (Exception ex) {
			ex.printStackTrace();
			return returnValue;
		} finally {
			try {
				input.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				connection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			input = null;
			connection = null;
			System.gc();
		}
	}

	/**
	 * Compare and set under the lock; returns false and changes nothing when the state is not
	 * oldState.
	 */
	public synchronized boolean changeState(byte oldState, byte newState) {
		boolean result = false;
		if (state == oldState) {
			result = true;
			state = newState;
		}
		return result;
	}

	public String getCurrentName() {
		return currentName;
	}

	private String buildUrl(String fileName) {
		// The shared builder is cleared so each call yields a fresh url; buildUrl is not safe
		// to call from two threads at once.
		pathBuilder.delete(0, pathBuilder.length());
		return pathBuilder.append(CocktailStore.baseUrl).append(fileName).append('_').append(CocktailStore.language).append(".cm").toString();		
	}

	public void retry() {
		try {
			connection.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				connection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			connection = null;
			System.gc();
		}
		// Only moves on from WAIT; in any other state retry just drops the connection.
		changeState(WAIT, CONNECT);
	}

	/**
	 * Only the connect step can be cancelled; returns false in every other state.
	 */
	public synchronized boolean cancelDownload() {
		boolean stopped = false;
		if (state == CONNECT) {
			try {
				connection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					connection.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				connection = null;
				System.gc();
			}
			changeState(CONNECT, CANCEL);
			stopped = true;
		}
		return stopped;
	}
	
	/**
	 * Not synchronized, so the READ check can race with the worker finishing the read.
	 */
	public boolean stopReading() {
		boolean stopped = false;
		if (state == READ) {
			try {
				input.close();
				connection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					input.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					connection.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				input = null;
				connection = null;
				System.gc();			
			}
			changeState(READ, STOP_READ);
			stopped = true;
		}
		return stopped;
	}
}

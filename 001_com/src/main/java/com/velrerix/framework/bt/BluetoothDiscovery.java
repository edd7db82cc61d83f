/*
 * Finds nearby Bluetooth devices, then the services they offer for one fixed UUID, and opens a
 * stream connection to a chosen service. The caller runs inquire first, then searchAllServices,
 * then getServiceNames and connect with an index into that list. Each blocking method polls every
 * 50 ms and checks the StateThread, so a stop request can end it early. The Bluetooth stack
 * reports results on its own threads through the DiscoveryListener callbacks, which fill the
 * devices and services vectors and update inquiryStatus and pendingSearches.
 */
package com.velrerix.framework.bt;

import com.velrerix.cocktailmanager.AppController;
import com.velrerix.framework.StateThread;
import com.velrerix.framework.io.MessageStreamConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// A class to discover devices and services.

public final class BluetoothDiscovery implements DiscoveryListener {
    /**
     * Discovered devices with no duplicates; deviceClasses holds the class of each device at the
     * same index.
     */
    private Vector devices = new Vector();
    private Vector deviceClasses = new Vector();
    /**
     * Service records found by searchAllServices; getServiceNames and connect both index into this
     * vector, so an index from one selects the same record in the other.
     */
    private Vector services = new Vector();
    private Vector names = new Vector();
    /**
     * Written by inquiryCompleted on the stack's thread and polled by inquire, hence volatile.
     */
    public volatile int inquiryStatus;
    private int maxSearches = 0;
    /**
     * One row per concurrent search: column 0 holds the transaction id, or -1 when the slot is
     * free; column 1 is -1 until the first servicesDiscovered callback for that id, then 1.
     */
    private int[][] searchSlots = null;
    public String localName = null;
    private DiscoveryAgent agent = null;
    /**
     * Number of started searches not yet finished; it rises when a search starts and falls on
     * serviceSearchCompleted or a timeout, always under this object's lock.
     */
    private volatile int pendingSearches;
    public MessageStreamConnection connection = null;

    /**
     * Uses the friendly name as the local name, or the address when there is none, makes the
     * device discoverable to general inquiries, and sizes the slot table.
     */
    public BluetoothDiscovery(AppController listener) throws BluetoothStateException {
        LocalDevice local = LocalDevice.getLocalDevice();
        localName = local.getFriendlyName();
        if (localName == null) {
            localName = local.getBluetoothAddress();
        }
        local.setDiscoverable(DiscoveryAgent.GIAC);
        agent = local.getDiscoveryAgent();
        // number of transactions supported by the implementation
        try {
            maxSearches = Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.trans.max"));
        } catch (NumberFormatException nfe) {
            maxSearches = 1;
        }
        // Whatever the property says, the count ends at 1, so the table has a single slot and
        // searchAllServices waits for each search before starting the next.
        maxSearches = 1;
        searchSlots = new int[maxSearches][2];
        for (int i = 0; i < maxSearches; i++) {
            searchSlots[i][1] = searchSlots[i][0] = -1;
        }
    }

    // Search for Bluetooth devices.

    public final void inquire(StateThread stateCallback) {
        // Clears earlier results, so a repeated inquiry starts from an empty list.
        try {
            devices.removeAllElements();
            deviceClasses.removeAllElements();
            // Reset before starting, so the loop cannot act on a status left from an earlier
            // inquiry; inquiryCompleted replaces it when the stack finishes.
            inquiryStatus = -21;
            agent.startInquiry(DiscoveryAgent.GIAC, this);
            // Blocks the caller until the inquiry completes, fails or is terminated, or
            // stateCallback asks for a stop; on normal completion it returns with devices filled.
            while (inquiryStatus != DiscoveryListener.INQUIRY_COMPLETED) {
                if (inquiryStatus == DiscoveryListener.INQUIRY_ERROR) {
                    agent.cancelInquiry(this);
                    stateCallback.setPendingValue(-23);
                    return;
                } else if (inquiryStatus == DiscoveryListener.INQUIRY_TERMINATED) {
                    stateCallback.requestStop();
                    return;
                } else if (stateCallback.isRunning() == true) {
                    agent.cancelInquiry(this);
                    stateCallback.requestStop();
                    return;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (BluetoothStateException bse) {
            // Raised when the adapter cannot start an inquiry; any other failure is reported with
            // a different code.
            stateCallback.setPendingValue(-23);
        } catch (Exception e) {
            stateCallback.setPendingValue(-3);
        }
    }

    // Search for services.  Limit the number of parallel searches.

    public final void searchAllServices(StateThread stateCallback) {
        // Only services advertising this one 128-bit UUID are returned; false selects the long
        // form.
        UUID[] uuids = new UUID[1];
        uuids[0] = new UUID("6354b7301ccd11d996690800200c9a23", false);
        // Results, slots and counter are all reset, so counts left from a previous run cannot
        // block this one.
        services.removeAllElements();
        resetSlots();
        pendingSearches = 0;
        Enumeration deviceElements = devices.elements();
        while (deviceElements.hasMoreElements()) {
            RemoteDevice device = (RemoteDevice) deviceElements.nextElement();
            int id = 0;
            try {
                // The slot is claimed before the search's callbacks, which wait for this lock.
                synchronized (this) {
                    id = agent.searchServices(null, uuids, device, this);
                    claimSlot(id);
                    pendingSearches++;
                }
            } catch (BluetoothStateException be) {
            } catch (Exception e) {
                // A BluetoothStateException only skips this device; any other failure cancels
                // every running search and reports an error.
                cancelSearches();
                stateCallback.setPendingValue(-3);
                return;
            }
            if (stateCallback.isRunning() == true) {
                cancelSearches();
                stateCallback.requestStop();
                return;
            }
            // With every slot busy, the loop waits here; idle counts the milliseconds waited, and
            // after 400 sleeps of 50 ms (20000 ms) the search just started is cancelled and its
            // slot freed.
            int idle = 0;
            while (pendingSearches == maxSearches) {
                try {
                    Thread.sleep(50);
                    idle = idle + 50;
                    if (idle >= 20000) {
                        synchronized (this) {
                            agent.cancelServiceSearch(id);
                            releaseSlot(id);
                            pendingSearches--;
                        }
                        idle = 0;
                    }
                } catch (Exception ex) {
                }
                if (stateCallback.isRunning() == true) {
                    cancelSearches();
                    stateCallback.requestStop();
                    return;
                }
            }
        }
        // After the last device, waits for the outstanding searches to finish; unlike the loop
        // above there is no timeout here, only the stop check.
        while (pendingSearches > 0) {
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }
            if (stateCallback.isRunning() == true) {
                cancelSearches();
                stateCallback.requestStop();
                return;
            }
        }
    }

    /**
     * Frees every slot without cancelling any search; used at the start of a run.
     */
    private void resetSlots() {
        for (int i = 0; i < searchSlots.length; i++) {
            searchSlots[i][1] = searchSlots[i][0] = -1;
        }
    }

    /**
     * Cancels each search that still holds a slot and frees the slot; pendingSearches is left
     * unchanged.
     */
    private void cancelSearches() {
        for (int i = 0; i < searchSlots.length; i++) {
            if (searchSlots[i][0] != -1) {
                agent.cancelServiceSearch(searchSlots[i][0]);
                searchSlots[i][1] = searchSlots[i][0] = -1;
            }
        }
    }

    /**
     * Takes the first free slot; an id that finds no free slot is not recorded.
     */
    private void claimSlot(int id) {
        for (int i = 0; i < searchSlots.length; i++) {
            if (searchSlots[i][0] == -1) {
                searchSlots[i][0] = id;
                searchSlots[i][1] = -1;
                break;
            }
        }
    }

    /**
     * Returns whether the id held a slot, so serviceSearchCompleted lowers pendingSearches at most
     * once per search.
     */
    private boolean releaseSlot(int id) {
        for (int i = 0; i < searchSlots.length; i++) {
            if (searchSlots[i][0] == id) {
                searchSlots[i][1] = searchSlots[i][0] = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only on the first call for a tracked id, after marking it answered; later
     * calls and unknown ids return true. Example: with slot [7,-1], the first call for 7 leaves
     * [7,1] and returns false; a second call returns true.
     */
    private boolean markSlotAnswered(int id) {
        for (int i = 0; i < searchSlots.length; i++) {
            if (searchSlots[i][0] == id) {
                if (searchSlots[i][1] == -1) {
                    searchSlots[i][1] = 1;
                    return false;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    // Record devices discovery

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        // Vector.contains compares with equals, so a device reported twice is stored once and
        // deviceClasses stays aligned by index.
        if (devices.contains(device) == false) {
            devices.addElement(device);
            deviceClasses.addElement(deviceClass);
        }
    }

    // Record services discovery

    public final synchronized void servicesDiscovered(int id, ServiceRecord[] foundServices) {
        // Records are kept only from the first callback of a tracked search; later batches for the
        // same id, and callbacks for a cancelled or unknown id, are dropped.
        if (markSlotAnswered(id) == false) {
            for (int i = 0; i < foundServices.length; i++) {
                services.addElement(foundServices[i]);
            }
        }
    }

    // Acknowledge completion of a device service search

    public final synchronized void serviceSearchCompleted(int id, int status) {
        // Only a search that still holds a slot lowers the counter, so a completion that arrives
        // after a timeout release is not counted twice.
        if (releaseSlot(id) == true) {
            pendingSearches--;
        }
    }

    // Acknowledge completion of a device discovery

    public final void inquiryCompleted(int status) {
        inquiryStatus = status;
    }

    // Get the names of discovered services.

    public final Vector getServiceNames() throws Exception {
        // Rebuilds the list on every call; entry i names the host of services[i].
        names.removeAllElements();
        int serviceCount = services.size();
        for (int i = 0; i < serviceCount; i++) {
            String deviceName = null;
            ServiceRecord record = (ServiceRecord) services.elementAt(i);
            RemoteDevice device = record.getHostDevice();
            // false returns the cached name without contacting the remote device; a null or blank
            // name falls back to the device address.
            deviceName = device.getFriendlyName(false);
            if ((deviceName == null) || (deviceName.trim().length() == 0)) {
                deviceName = device.getBluetoothAddress();
            }
            names.addElement(deviceName);
        }
        return names;
    }

    public final Vector getServices() {
        return services;
    }

    public final void connect(final int selIndex, final AppController listener, final StateThread stateCallback) {
        try {
            // An out-of-range selIndex throws here and is reported through the generic error
            // branch.
            ServiceRecord record = (ServiceRecord) services.elementAt(selIndex);
            // The URL requires authentication and encryption; false means this side need not be
            // master.
            String url = record.getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
            // The stream is wrapped but not started; open must be called on it to start its reader
            // and writer threads.
            connection = new MessageStreamConnection((StreamConnection) Connector.open(url));
        } catch (IOException ioe) {
            if (connection != null) {
                connection.close();
            }
            stateCallback.setPendingValue(-4);
        } catch (Exception e) {
            if (connection != null) {
                connection.close();
            }
            stateCallback.setPendingValue(-3);
        }
    }
}

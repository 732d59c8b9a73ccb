/*
 * Schedules and ends a LocationScanner scan through Handler messages. Message 1 resets the best
 * cell sample, and messages 1 and 2 resample cell info every 600 ms while the scanner is in mode
 * 2. Message 5 ends a mode-2 scan by storing the best cell sample and the Wi-Fi list on the
 * scanner and finishing it. Message 10, in mode 1, compares fresh neighbour or base-station
 * readings with earlier ones to decide whether to finish, reschedule or rescan. Every message is
 * ignored unless this instance is still the scanner's current handler.
 */
package cn.jpush.android.location;

import android.os.Handler;
import android.os.Message;

import cn.jpush.android.storage.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class UpdateHandler extends Handler {
    /**
     * Supplies the log prefixes and the reason strings passed to finishScan.
     */
    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    /**
     * Must be set before the first message arrives, because handleMessage dereferences it
     * immediately.
     */
    LocationScanner scanner;
    /**
     * Together with bestCells, tracks the best cell sample since the last message 1. Both are
     * reset there and read by message 5.
     */
    private float bestScore;
    private JSONArray bestCells;
    
    UpdateHandler() {
        super();
    }

    // Each string is XOR-masked with a five-value key that repeats over its characters.
    private static String decode(String masked) {
        // Same XOR scheme with a different key cycle. For example, index 3 uses key 14.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[index] = (char) (key ^ chars[index]);
        }
        return new String(chars).intern();
    }
    
    @Override
    public final void handleMessage(Message msg) {
        // Messages still queued on a handler the scanner has since replaced fall out here without
        // effect.
        if(this.scanner.handler != this) {
            return;
        }

        switch(msg.what) {
            case 1: 
                this.bestCells = null;
                // Float.MIN_VALUE is the smallest positive float, not the most negative one, so
                // any positive score exceeds it.
                this.bestScore = Float.MIN_VALUE;
                break;
            case 2: 
                break;
            case 5: {
                if(this.scanner.mode == 2) {
                    // Cancels the sampling loop and any pending mode-1 check before the state
                    // moves to 3, so nothing alters the result after reporting.
                    this.removeMessages(2);
                    this.removeMessages(10);
                    LocationScanner.changeState(this.scanner, 3);
                    if(this.scanner.cellScanner.isGsm()) {
                        this.scanner.cellScanner.getNeighborCells();
                    }

                    this.scanner.cellScanner.getBaseStationId();
                    // Slot 0 holds the best cell sample. Slot 1 holds the Wi-Fi list and stays
                    // null while Wi-Fi is off.
                    JSONArray[] results = new JSONArray[2];
                    results[0] = this.bestCells;
                    if(this.scanner.wifiScanner.isWifiEnabled()) {
                        results[1] = this.scanner.wifiScanner.toJsonArray();
                    }

                    if(this.bestCells != null) {
                        new StringBuilder(UpdateHandler.strings[4]).append(this.bestCells.toString()).toString();
                        Logger.verbose();
                        this.scanner.setCachedCells(this.bestCells);
                    }

                    if(results[1] != null) {
                        new StringBuilder(UpdateHandler.strings[2]).append(results[1].toString()).toString();
                        Logger.verbose();
                        this.scanner.setWifiCells(results[1]);
                    }

                    // Called whether or not either result was stored.
                    LocationScanner.finishScan(this.scanner, UpdateHandler.strings[0]);
                }

                return;
            }
            case 10: {
                // The comparison runs only in mode 1 and only while the scan is not already
                // finished.
                if(this.scanner.mode != 1) {
                    return;
                }

                if(this.scanner.finished) {
                    return;
                }

                if(!this.scanner.cellScanner.isGsm()) {
                    // On non-GSM networks, a base-station id that differs from scanCount re-queues
                    // this check after LocationScanner.timeout. A matching id falls through to
                    // performScan.
                    if(this.scanner.scanCount != this.scanner.cellScanner.getBaseStationId()) {
                        this.sendEmptyMessageDelayed(10, LocationScanner.timeout);
                        return;
                    }
                }
                else {
                    // With no earlier neighbour list there is nothing to compare, so the check
                    // ends without rescanning or rescheduling.
                    if(this.scanner.lastNeighborCells == null) {
                        return;
                    }

                    if(this.scanner.lastNeighborCells.length == 0) {
                        return;
                    }

                    // A null or empty fresh list skips the comparison and falls through to
                    // performScan.
                    int[] cells = this.scanner.cellScanner.getNeighborCells();
                    if(cells != null && cells.length != 0) {
                        // A different first entry finishes the scan at once, without the id-set
                        // comparison.
                        if(this.scanner.lastNeighborCells[0] != cells[0]) {
                            LocationScanner.finishScan(this.scanner, UpdateHandler.strings[5]);
                        }
                        else {
                            // Ids are read only from even indexes of each array, so an array [a,
                            // x, b, y] contributes a and b.
                            int capacity = this.scanner.lastNeighborCells.length / 2;
                            List<Integer> previousIds = new ArrayList<>(capacity);
                            List<Integer> currentIds = new ArrayList<>(cells.length / 2);
                            int length = this.scanner.lastNeighborCells.length;
                            int index;
                            for(index = 0; index < length; index += 2) {
                                previousIds.add(Integer.valueOf(this.scanner.lastNeighborCells[index]));
                            }

                            for(index = 0; index < cells.length; index += 2) {
                                currentIds.add(Integer.valueOf(cells[index]));
                            }

                            // Counts previous ids still present now. A previous id listed twice is
                            // counted twice.
                            int shared = 0;
                            for(Integer id: previousIds) {
                                if(currentIds.contains(id)) {
                                    ++shared;
                                }
                            }

                            int removed = previousIds.size() - shared;
                            int added = currentIds.size() - shared;
                            // Finishes when changed ids outnumber kept ones. Previous {1,2,3} and
                            // current {2,3,4,5} give shared 2, removed 1 and added 2, and 3 > 2
                            // finishes. Otherwise the handler returns with no rescan.
                            if(removed + added > shared) {
                                LocationScanner.finishScan(this.scanner, new StringBuilder(String.valueOf(removed)).append(UpdateHandler.strings[3]).append(added).append(UpdateHandler.strings[1]).append(shared).toString());
                            }

                            return;
                        }
                    }
                }

                // Reached after a matching non-GSM id or an empty fresh GSM neighbour list.
                this.scanner.performScan();
                return;
            }
            default:
                return;
        }

        // Messages 1 and 2 sample the cell info again while in mode 2.
        if(this.scanner.mode == 2) {
            // The score returned by getLocationScore is unused, and the comparison uses a fixed
            // value. After message 1 resets bestScore, only the first non-null sample is stored,
            // and later samples leave it unchanged.
            JSONArray cellInfo = this.scanner.cellScanner.getCellInfoJson();
            this.scanner.cellScanner.getLocationScore();
            if(cellInfo != null && 1.0653532E09F > this.bestScore) {
                this.bestCells = cellInfo;
                this.bestScore = 1.0653532E09F;
            }

            // Re-posting message 2 repeats sampling every 600 ms until message 5 removes pending 2
            // messages.
            this.sendEmptyMessageDelayed(2, 600);
        }
    }
}

/*
 * Translates gamepad buttons, analog sticks, triggers and the hat switch into synthetic
 * multi-touch MotionEvents at screen positions read from a per-package JSON mapping file, and
 * delivers them to a TouchMotionListener. The mapping is loaded on a background thread, and until
 * it holds items onKeyEvent and onMotionEvent return false so callers handle events themselves.
 * Held touch points live in a PointerState whose map and bit mask track up to eight pointer ids.
 * Each key or axis change adds, moves or removes a pointer and sends the whole pointer set as one
 * event, and the previous axis values are kept so that only changed axes act.
 */
package com.ixdevia.client.playerextra.gamepad;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamepadMapping {
    private final static String TAG = "GamepadMapping";

    /**
     * Rest position for the two stick slots; resetAxes starts them here and atRest treats it the
     * same as 0,0.
     */
    private final static float AXIS_ORIGIN_X = 0.003921628f;
    private final static float AXIS_ORIGIN_Y = 0.003921628f;

    /**
     * Slots of an AxisSnapshot: onMotionEvent fills slot 0 from X/Y, 1 from Z/RZ, 2 from the left
     * and right triggers and 3 from the hat switch, and axis mapping items name a slot in keyCode
     * or moveAxis.
     */
    private final static int LEFT_AXIS_INDEX = 0;
    private final static int RIGHT_AXIS_INDEX = 1;
    private final static int L2_AXIS_INDEX = 2;
    private final static int R2_AXIS_INDEX = 3;

    /**
     * Coordinate space of mapping item positions when the JSON gives no width or height; it is
     * passed on to the listener as the scaled size.
     */
    private final static int DEFAULT_TOUCH_WIDTH = 1280;
    private final static int DEFAULT_TOUCH_HEIGHT = 720;

    private final static String KEY_WIDTH = "width";
    private final static String KEY_HEIGHT = "height";
    private final static String KEY_MAPPING_DATA = "mapping";

    private final static String KEY_MAPID = "mapId";
    private final static String KEY_DESC = "desc";
    private final static String KEY_EVENT_TYPE = "eventType";
    private final static String KEY_KEY_CODE = "keyCode";
    private final static String KEY_X = "x";
    private final static String KEY_Y = "y";
    private final static String KEY_MOVE_AXIS = "moveAxis";
    private final static String KEY_RADIUS = "radius";

    // event type
    private final static int EVENT_TYPE_AXIS = 0;
    /**
     * Axis items set keyCode to an axis slot, switch items to one of the switch codes below, and
     * button items to an Android key code.
     */
    private final static int EVENT_TYPE_SWITCH = 1;
    private final static int EVENT_TYPE_BUTTON = 2;

    // action
    private final static int EVENT_ACTION_DOWN = 0;
    /**
     * Internal press and release actions taken by dispatchItem; onKeyEvent and handleAxisChange
     * map their input onto them.
     */
    private final static int EVENT_ACTION_UP = 1;

    // switch keyCode
    private final static int SWITCH_KEY_CODE_UP = 0;
    /**
     * handleAxisChange picks DOWN or RIGHT for a hat value of exactly 1 and UP or LEFT for any
     * other nonzero value.
     */
    private final static int SWITCH_KEY_CODE_DOWN = 1;
    private final static int SWITCH_KEY_CODE_LEFT = 2;
    private final static int SWITCH_KEY_CODE_RIGHT = 3;

    /**
     * Matches the bit width used in pointerMask, so pointer ids run from 0 to 7.
     */
    private final static int MAX_TOUCHMOTION_POINTERS = 8;

    private TouchMotionListener listener = null;

    /**
     * Overwritten by parseMapping from the JSON.
     */
    private int width = DEFAULT_TOUCH_WIDTH;
    private int height = DEFAULT_TOUCH_HEIGHT;
    /**
     * Holds MappingItem objects; every lookup takes the first match in file order, so a later
     * duplicate for the same key is never used.
     */
    private final List mappingItems = new ArrayList();
    private final PointerState pointerState = new PointerState(); // last touch points data
    /**
     * Compared with each new snapshot so only changed axes act, then overwritten with it.
     */
    private final AxisSnapshot axisState = new AxisSnapshot(); // last joystick axis state

    public interface TouchMotionListener {
        public void onTouchMotionEvent(MotionEvent event, int scaledWidth, int scaledHeight);
    }

    public GamepadMapping(Context context, String packageName, TouchMotionListener listener) {
        // Starts every slot at rest so the first joystick event only reacts to axes away from
        // rest.
        axisState.resetAxes();
        this.listener = listener;
        // Returns before the file is read; events pass through unmapped until the background parse
        // fills mappingItems.
        loadMapping(context, packageName);
    }

    /**
     * Reads the whole file for packageName from a qcom folder named after this app's own package
     * on external storage, returning null when the file is missing or any read fails.
     */
    private String readMappingFile(Context context, String packageName) {
        String ret = null;

        File mappingFile = new File(Environment.getExternalStorageDirectory().getPath() +
                "/qcom/" + context.getPackageName() + "/mapping." + packageName + ".json");
        InputStream stream = null;

        try {
            if (!mappingFile.exists()) {
                return ret;
            }

            stream = new FileInputStream(mappingFile);
            // Sized from the file length, so the loop below fills exactly that many bytes.
            byte[] buffer = new byte[(int) mappingFile.length()];

            int offset = 0;
            int total = buffer.length;

            // each read continues where the previous one stopped
            while (offset < total) {
                offset += stream.read(buffer, offset, total - offset);
            }
            ret = new String(buffer, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        return ret;
    }

    /**
     * Null or empty text leaves the current items untouched; otherwise the list is rebuilt under
     * the lock, so event handlers wait rather than see a half-built list.
     */
    private synchronized void parseMapping(String inputJSON) {
        if (inputJSON == null || inputJSON.length() <= 0) {
            return;
        }

        mappingItems.clear();

        try {
            JSONObject json = new JSONObject(inputJSON);
            // Item x, y and radius are in this width by height space, which the listener receives
            // with each event.
            width = json.optInt(KEY_WIDTH, DEFAULT_TOUCH_WIDTH);
            height = json.optInt(KEY_HEIGHT, DEFAULT_TOUCH_HEIGHT);
            JSONArray mapping = json.optJSONArray(KEY_MAPPING_DATA);
            if (mapping != null) {
                for (int i = 0; i < mapping.length(); i++) {
                    JSONObject entry = mapping.optJSONObject(i);
                    if (entry != null) {
                        MappingItem item = new MappingItem();
                        // -1 marks a missing field, so a real value of -1 is treated as missing
                        // too.
                        item.mapId = entry.optInt(KEY_MAPID, -1);
                        item.desc = entry.optString(KEY_DESC);
                        item.eventType = entry.optInt(KEY_EVENT_TYPE, -1);
                        item.keyCode = entry.optInt(KEY_KEY_CODE, -1);
                        item.x = entry.optInt(KEY_X , -1);
                        item.y = entry.optInt(KEY_Y, -1);
                        item.moveAxis = entry.optInt(KEY_MOVE_AXIS, -1);
                        item.radius = entry.optInt(KEY_RADIUS, -1);
                        // moveAxis and radius are optional; the other five fields must be present
                        // or the entry is skipped.
                        if (item.mapId == -1 ||
                                item.eventType == -1 ||
                                item.keyCode == -1 ||
                                item.x == -1 ||
                                item.y == -1) {
                            continue; // invalid item
                        }
                        mappingItems.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error keeps whatever items were added before it.
            Log.e(TAG, e.toString());
        } catch (NumberFormatException e) {
            Log.e(TAG, e.toString());
        }

        Log.i(TAG, "gamepad mapping items:");
        for (Object o : mappingItems) {
            Log.i(TAG, o.toString());
        }
    }

    /**
     * Drops all mapping items and held pointers, so later events pass through unmapped.
     */
    public void reset() {
        synchronized (this) {
            mappingItems.clear();
            pointerState.pointers.clear();
        }
    }

    /**
     * Clears under the lock first, so events arriving while the file loads find no items and are
     * not mapped; clearing the mask along with the map keeps nextFreePointerId from seeing stale
     * ids.
     */
    public final void loadMapping(final Context context, final String packageName) {
        synchronized (this) {
            mappingItems.clear();
            // clear all gamepad mapping hold touch points.
            pointerState.pointers.clear();
            pointerState.pointerMask = 0;
        }

        // The file read runs off the caller's thread; parseMapping takes the lock only when it has
        // text to apply.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonText = readMappingFile(context, packageName);
                parseMapping(jsonText);
            }
        });
        t.start();
    }

    private static class AxisValue {
        private float x;
        private float y;

        /** At AXIS_ORIGIN or at exactly 0,0; equality is exact. */
        boolean atRest() {
            return (x == AXIS_ORIGIN_X && y == AXIS_ORIGIN_Y) || (x == 0 && y == 0);
        }
    }

    /**
     * Four AxisValue slots indexed by the *_AXIS_INDEX constants; a new instance holds 0 in every
     * slot until filled.
     */
    private static class AxisSnapshot {
        private AxisValue axes[] = new AxisValue[4];

        public AxisSnapshot() {
            for (int i = 0; i < 4; ++i)
                axes[i] = new AxisValue();
        }

        private void resetAxes() {
            this.axes[LEFT_AXIS_INDEX].x = AXIS_ORIGIN_X;
            this.axes[LEFT_AXIS_INDEX].y = AXIS_ORIGIN_Y;
            this.axes[RIGHT_AXIS_INDEX].x = AXIS_ORIGIN_X;
            this.axes[RIGHT_AXIS_INDEX].y = AXIS_ORIGIN_Y;
            this.axes[L2_AXIS_INDEX].x = 0f;
            this.axes[L2_AXIS_INDEX].y = 0f;
            this.axes[R2_AXIS_INDEX].x = 0f;
            this.axes[R2_AXIS_INDEX].y = 0f;
        }

        /**
         * Copies values, not AxisValue references, so the stored state stays separate from the
         * snapshot it came from.
         */
        private void copyFrom(AxisSnapshot other) {
            if (other == null)
                return;

            for (int i = 0; i < 4; ++i) {
                this.axes[i].x = other.axes[i].x;
                this.axes[i].y = other.axes[i].y;
            }
        }
    }

    private static class PointerData {
        private int mapId; // mapping id
        private int pointerId; // Android PointerProperties id
        private float x; // pointer coords x
        private float y; // pointer coords y

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("(mapId= ").append(mapId);
            sb.append(", pointerId = ").append(pointerId);
            sb.append(", x = ").append(x);
            sb.append(", y = ").append(y);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Touch points currently held: pointers maps each pointer id to its PointerData, pointerMask
     * has bit n set for id n, and action is the MotionEvent action that convertToMotionEvent uses
     * next.
     */
    private static class PointerState {
        private long downTime;
        private long eventTime;
        private int action = -1;
        private int pointerMask = 0;
        private Map pointers = new HashMap(); //<pointerId, PointerData>

        /**
         * Linear scan for the pointer pressed by a mapping item; each mapId holds at most one
         * pointer because both press paths call this before adding.
         */
        private PointerData findPointer(int mapId) {
            PointerData ret = null;
            for (Object o : pointers.values()) {
                PointerData p = (PointerData) o;
                if (p.mapId == mapId) {
                    ret = p;
                    break;
                }
            }
            return ret;
        }

        /**
         * Gives the pointer's position in the event convertToMotionEvent builds, which lists
         * pointers by ascending id: with ids 0 and 2 held (mask 0b101), id 2 yields index 1.
         */
        private int indexOfPointerId(int pointerId) {
            int num = pointers.size();
            for (int i = 0, index = 0; index < num && i < MAX_TOUCHMOTION_POINTERS; i++) {
                if (((pointerMask >> i) & 0x01) == 1) {
                    PointerData p = (PointerData) pointers.get(i);
                    if (p != null) {
                        if (p.pointerId == pointerId)
                            return index;
                        index++;
                    }
                }
            }
            return -1;
        }

        /**
         * Lowest clear bit, or -1 when all eight ids are held; because the lowest is chosen, every
         * smaller id is already in use when a pointer is added.
         */
        private int nextFreePointerId() {
            for (int i = 0; i < MAX_TOUCHMOTION_POINTERS; i++) {
                if (((pointerMask >> i) & 0x01) == 0)
                    return i;
            }
            return -1;
        }

        /**
         * Map and mask must change together, since the conversion walks the mask and looks each id
         * up in the map.
         */
        private void addPointer(PointerData pointer) {
            pointers.put(pointer.pointerId, pointer);
            pointerMask |= 1 << pointer.pointerId;
        }

        private void removePointer(int pointerId) {
            pointers.remove(pointerId);
            pointerMask &= ~(1 << pointerId);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("mJSMotionEvent: ");
            sb.append("size = ").append(pointers.size());
            sb.append(", action = ").append(action);
            sb.append(", pointerMask = ").append(pointerMask);
            sb.append(", pointers = {");
            for (Object o : pointers.values()) {
                PointerData data = (PointerData) o;
                sb.append("("); sb.append(data.x);
                sb.append(", "); sb.append(data.y); sb.append("), ");
            }
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * One JSON entry: x and y are the touch centre, radius scales stick offsets, and moveAxis
     * names the slot that drags a held button's point.
     */
    private static class MappingItem {
        private int mapId;
        private String desc;
        private int eventType;
        private int keyCode;
        private int x = -1;
        private int y = -1;
        private int moveAxis = -1;
        private int radius;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("(mapId= ").append(mapId);
            sb.append(", desc = ").append(desc);
            sb.append(", eventType = ").append(eventType);
            sb.append(", keyCode = ").append(keyCode);
            sb.append(", x = ").append(x);
            sb.append(", y = ").append(y);
            sb.append(", moveAxis = ").append(moveAxis);
            sb.append(", radius = ").append(radius);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Builds the event by walking mask bits 0 to 7, so pointers appear in ascending id order, and
     * returns null when the mask and map disagree and fewer pointers are found than the map holds.
     */
    private MotionEvent convertToMotionEvent(PointerState data) {
        if (data == null) {
            return null;
        }

        final int size = data.pointers.size();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[size];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[size];
        int index = 0;
        for (int i = 0; index < size && i < MAX_TOUCHMOTION_POINTERS; i++) {
            if (((data.pointerMask >> i) & 0x01) == 1) {
                PointerData pointer = (PointerData) data.pointers.get(i);
                if (pointer != null) {
                    pp[index] = new MotionEvent.PointerProperties();
                    pp[index].id = pointer.pointerId;
                    pp[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
                    pc[index] = new MotionEvent.PointerCoords();
                    pc[index].x = pointer.x;
                    pc[index].y = pointer.y;
                    index++;
                }
            }
        }

        if (index != size) {
            Log.e(TAG, "convertToMotionEvent failed! wrong format data");
            return null;
        }

        // Down time and event time are both the current uptime.
        long now = SystemClock.uptimeMillis();
        // Meta and button state 0, precision 1 on both axes, device 0, edge flags 0, touchscreen
        // source and flags 0.
        return MotionEvent.obtain(now,
                now,
                data.action,
                size,
                pp,
                pc,
                0,
                0,
                1,
                1,
                0,
                0,
                InputDevice.SOURCE_TOUCHSCREEN,
                0);
    }

    /**
     * Presses or releases the pointer owned by item and sends the updated pointer set to the
     * listener; pressing a held item or releasing an unheld one does nothing.
     */
    private void dispatchItem(int action, MappingItem item) {
        if (item == null)
            return;

        if (action == EVENT_ACTION_DOWN) {
            if (pointerState.findPointer(item.mapId) == null) {
                PointerData p = new PointerData();
                int pointerId = pointerState.nextFreePointerId();
                if (-1 == pointerId)
                    return;
                p.pointerId = pointerId;
                p.mapId = item.mapId;
                p.x = item.x;
                p.y = item.y;
                // Using the new id as the pointer index works because the id is the lowest free
                // one, so its rank among held ids equals the id: with ids 0 and 1 held, new id 2
                // gives (2 << 8) + 5 = 517.
                if (pointerState.pointers.size() == 0)
                    pointerState.action = MotionEvent.ACTION_DOWN;
                else
                    pointerState.action = (p.pointerId << MotionEvent.ACTION_POINTER_INDEX_SHIFT) + MotionEvent.ACTION_POINTER_DOWN;

                pointerState.addPointer(p);
                MotionEvent event = convertToMotionEvent(pointerState);
                listener.onTouchMotionEvent(event, width, height);
            }
        } else if (action == EVENT_ACTION_UP) {
            PointerData pointer = pointerState.findPointer(item.mapId);
            if (pointer != null) {
                // The release event still lists the lifting pointer, as MotionEvent expects, and
                // the pointer is removed only after sending; lifting id 2 while 0 and 2 are held
                // gives (1 << 8) + 6 = 262.
                if (pointerState.pointers.size() == 1) {
                    pointerState.action = MotionEvent.ACTION_UP;
                } else {
                    int index = pointerState.indexOfPointerId(pointer.pointerId);
                    if (index == -1)
                        return;
                    pointerState.action = (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT) + MotionEvent.ACTION_POINTER_UP;
                }
                MotionEvent event = convertToMotionEvent(pointerState);
                listener.onTouchMotionEvent(event, width, height);
                pointerState.removePointer(pointer.pointerId);
            }
        }
    }

    /**
     * Turns hat switch changes in slot R2_AXIS_INDEX into presses and releases of switch items; it
     * compares against axisState, so it must run before onMotionEvent copies the new snapshot over
     * it.
     */
    private synchronized void handleAxisChange(AxisSnapshot newSnapshot) {
        if (axisState.axes[R2_AXIS_INDEX].x != newSnapshot.axes[R2_AXIS_INDEX].x) {
            int action;
            int keyCode;

            if (newSnapshot.axes[R2_AXIS_INDEX].x == 0f) {
                // released: release whichever side was held before
                action = EVENT_ACTION_UP;
                // A move from 1 to 0 releases the RIGHT item and from -1 to 0 the LEFT item; a new
                // nonzero value presses LEFT unless it is exactly 1.
                keyCode = SWITCH_KEY_CODE_LEFT;
                if (axisState.axes[R2_AXIS_INDEX].x == 1f)
                    keyCode = SWITCH_KEY_CODE_RIGHT;
            } else {
                action = EVENT_ACTION_DOWN;
                keyCode = SWITCH_KEY_CODE_LEFT;
                if (newSnapshot.axes[R2_AXIS_INDEX].x == 1f)
                    keyCode = SWITCH_KEY_CODE_RIGHT;
            }

            MappingItem item = null;
            for (Object obj : mappingItems) {
                MappingItem current = (MappingItem) obj;
                if (current.eventType == EVENT_TYPE_SWITCH && current.keyCode == keyCode) {
                    item = current;
                    break;
                }
            }

            if (item != null) {
                dispatchItem(action, item);
            }
        }

        // Same rule on the vertical hat axis: 1 maps to DOWN and any other nonzero value to UP.
        if (axisState.axes[R2_AXIS_INDEX].y != newSnapshot.axes[R2_AXIS_INDEX].y) {
            int action;
            int keyCode;

            if (newSnapshot.axes[R2_AXIS_INDEX].y == 0f) {
                action = EVENT_ACTION_UP;
                keyCode = SWITCH_KEY_CODE_UP;
                if (axisState.axes[R2_AXIS_INDEX].y == 1f)
                    keyCode = SWITCH_KEY_CODE_DOWN;
            } else {
                action = EVENT_ACTION_DOWN;
                keyCode = SWITCH_KEY_CODE_UP;
                if (newSnapshot.axes[R2_AXIS_INDEX].y == 1f)
                    keyCode = SWITCH_KEY_CODE_DOWN;
            }

            MappingItem item = null;
            for (Object obj : mappingItems) {
                MappingItem current = (MappingItem) obj;
                if (current.eventType == EVENT_TYPE_SWITCH && current.keyCode == keyCode) {
                    item = current;
                    break;
                }
            }

            if (item != null) {
                dispatchItem(action, item);
            }
        }
    }

    /**
     * Returns false only with no listener, no items or a non-gamepad key; any other gamepad button
     * is consumed even when unmapped, so GamepadHandler does not encode it raw.
     */
    public synchronized boolean onKeyEvent(KeyEvent event) {
        if (listener == null || mappingItems.isEmpty()) {
            return false;
        }

        int keyCode = event.getKeyCode();
        if (!KeyEvent.isGamepadButton(keyCode))
            return false;

        pointerState.downTime = event.getDownTime();
        pointerState.eventTime = event.getEventTime();

        MappingItem item = null;
        for (Object obj : mappingItems) {
            MappingItem current = (MappingItem) obj;
            // Button items match on the Android key code, and the first such item wins.
            if (current.keyCode == keyCode && current.eventType == EVENT_TYPE_BUTTON) {
                item = current;
                break;
            }
        }

        if (item == null)
            return true;

        int action = event.getAction();
        int targetAction;
        // KeyEvent and MotionEvent share the values 0 and 1 for down and up; auto-repeated downs
        // reach dispatchItem but change nothing because the pointer is already held, and other
        // actions are consumed without effect.
        if (action == MotionEvent.ACTION_DOWN) {
            targetAction = EVENT_ACTION_DOWN;
        } else if (action == MotionEvent.ACTION_UP) {
            targetAction = EVENT_ACTION_UP;
        } else {
            return true;
        }

        dispatchItem(targetAction, item);

        return true;
    }

    /**
     * Only events whose source equals SOURCE_JOYSTICK exactly are mapped; all others return false.
     */
    public synchronized boolean onMotionEvent(MotionEvent event) {
        if (listener == null || mappingItems.isEmpty() || event.getSource() != InputDevice.SOURCE_JOYSTICK) {
            return false;
        }

        pointerState.downTime = event.getDownTime();
        pointerState.eventTime = event.getEventTime();

        // A fresh snapshot per event; only slots that differ from axisState are processed below.
        AxisSnapshot newSnapshot = new AxisSnapshot();
        // left
        newSnapshot.axes[LEFT_AXIS_INDEX].x = event.getAxisValue(MotionEvent.AXIS_X);
        newSnapshot.axes[LEFT_AXIS_INDEX].y = event.getAxisValue(MotionEvent.AXIS_Y);
        // right
        newSnapshot.axes[RIGHT_AXIS_INDEX].x = event.getAxisValue(MotionEvent.AXIS_Z);
        newSnapshot.axes[RIGHT_AXIS_INDEX].y = event.getAxisValue(MotionEvent.AXIS_RZ);
        // L2, R2 triggers
        newSnapshot.axes[L2_AXIS_INDEX].x = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        newSnapshot.axes[L2_AXIS_INDEX].y = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        // hat switch
        newSnapshot.axes[R2_AXIS_INDEX].x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        newSnapshot.axes[R2_AXIS_INDEX].y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

        int[] axisIndexes = new int[]{
                LEFT_AXIS_INDEX,
                RIGHT_AXIS_INDEX,
                L2_AXIS_INDEX,
                R2_AXIS_INDEX
        };

        // set when pointers moved and a move event has to be sent
        boolean needDispatch = false;

        // Slot i is the same as axisIndexes[i], since the array lists the slots in order.
        for (int i = 0; i < axisIndexes.length; i++) {
            if (axisState.axes[i].x == newSnapshot.axes[i].x && axisState.axes[i].y == newSnapshot.axes[i].y)
                continue;

            // axis pointer
            MappingItem item = null;
            for (Object obj : mappingItems) {
                MappingItem current = (MappingItem) obj;
                if (current.eventType == EVENT_TYPE_AXIS && current.keyCode == axisIndexes[i]) {
                    item = current;
                    break;
                }
            }

            if (item != null) {
                // send pointer down or up event.
                PointerData pointer = pointerState.findPointer(item.mapId);
                // The first change of a mapped axis away from rest only presses at the item's
                // centre; offsets apply from the next change on.
                if (pointer == null) {
                    // A slot that changes but is still at rest gets no pointer.
                    if (newSnapshot.axes[i].atRest())
                        continue;
                    PointerData p = new PointerData();
                    int pointerId = pointerState.nextFreePointerId();
                    if (-1 == pointerId)
                        continue;
                    p.pointerId = pointerId;
                    p.mapId = item.mapId;
                    p.x = item.x;
                    p.y = item.y;
                    if (pointerState.pointers.size() == 0)
                        pointerState.action = MotionEvent.ACTION_DOWN;
                    else
                        pointerState.action = (p.pointerId << MotionEvent.ACTION_POINTER_INDEX_SHIFT) + MotionEvent.ACTION_POINTER_DOWN;

                    pointerState.addPointer(p);
                    MotionEvent e = convertToMotionEvent(pointerState);
                    listener.onTouchMotionEvent(e, width, height);
                } else {
                    // Offset from the centre: x 200, radius 100 and axis 0.5 give 250, truncated
                    // to int.
                    pointer.x = (int) (item.x + item.radius * newSnapshot.axes[i].x);
                    pointer.y = (int) (item.y + item.radius * newSnapshot.axes[i].y);
                    // Returning to rest releases the pointer with the same UP or POINTER_UP rule
                    // as dispatchItem.
                    if (newSnapshot.axes[i].atRest()) {
                        if (pointerState.pointers.size() == 1) {
                            pointerState.action = MotionEvent.ACTION_UP;
                        } else {
                            int index = pointerState.indexOfPointerId(pointer.pointerId);
                            if (index == -1)
                                continue;
                            pointerState.action = (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT) + MotionEvent.ACTION_POINTER_UP;
                        }
                        MotionEvent e = convertToMotionEvent(pointerState);
                        listener.onTouchMotionEvent(e, width, height);
                        pointerState.removePointer(pointer.pointerId);
                    } else {
                        // Moves are gathered and sent once after all slots, so two sticks moving
                        // together yield one event.
                        pointerState.action = MotionEvent.ACTION_MOVE;
                        needDispatch = true;
                    }
                }
            } else {
                // check related axis pointer
                for (Object obj : mappingItems) {
                    MappingItem current = (MappingItem) obj;
                    // With no axis item for this slot, each held button item whose moveAxis names
                    // it is dragged from its centre by radius times the axis value; unheld ones
                    // are left alone.
                    if (current.eventType != EVENT_TYPE_BUTTON || current.moveAxis != axisIndexes[i]) {
                        continue;
                    }
                    PointerData pointer = pointerState.findPointer(current.mapId);
                    if (pointer != null) {
                        pointerState.action = MotionEvent.ACTION_MOVE;
                        pointer.x = (int) (current.x + current.radius * newSnapshot.axes[i].x);
                        pointer.y = (int) (current.y + current.radius * newSnapshot.axes[i].y);
                        needDispatch = true;
                    }
                }
            }
        }

        if (needDispatch) {
            MotionEvent e = convertToMotionEvent(pointerState);
            listener.onTouchMotionEvent(e, width, height);
        }

        // Hat switch handling still compares against the previous state, and only then does the
        // new snapshot become the stored one.
        handleAxisChange(newSnapshot);
        axisState.copyFrom(newSnapshot);

        return true;
    }
}

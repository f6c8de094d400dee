/*
 * Collects readings from Android motion and environment sensors into per-sensor rolling lists of
 * timestamped strings, and turns them, together with the view's event log, into a Base64-encoded
 * signature. configure sets the throttle interval and number formats, obtains the SensorManager
 * and registers this listener; onSensorChanged then throttles, formats and appends each reading.
 * buildReport copies the event log into extraRecords, buildTimeIndex chooses an index window,
 * buildPayload interleaves one entry per list per index, trimToLimit cuts the text from the front,
 * and encodeSignature passes it to a static method loaded by reflection. reset, stop and release
 * unregister the listener; stop and release also drop the manager.
 */
package cn.zenbedex.captchalib.webview;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Base64;

import cn.zenbedex.captchalib.config.Config;
import cn.zenbedex.captchalib.view.CaptchaWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * 传感器数据采集工具
 */
public class SensorCollector implements SensorEventListener {

    private SensorManager sensorManager;
    private Context context;
    /**
     * Format patterns for String.format, built in configure before any listener is registered, so
     * they are set before the first event arrives; tripleFormat holds three copies of singleFormat
     * joined with decoded separators, one per axis.
     */
    private String tripleFormat;
    private String singleFormat;

    /**
     * Each list keeps at most 63 strings, oldest first, because onSensorChanged removes index 0
     * once size exceeds 62 and then adds; every entry starts with milliseconds since startTime,
     * which findIndex relies on being ascending.
     */
    private final List<String> accelerometerRecords = new ArrayList<>();
    private final List<String> gravityRecords = new ArrayList<>();
    private final List<String> gyroRecords = new ArrayList<>();
    private final List<String> lightRecords = new ArrayList<>();
    private final List<String> linearAccRecords = new ArrayList<>();
    private final List<String> magneticRecords = new ArrayList<>();
    private final List<String> orientationRecords = new ArrayList<>();
    private final List<String> rotationRecords = new ArrayList<>();
    private final List<String> stepCountRecords = new ArrayList<>();
    private final List<String> pressureRecords = new ArrayList<>();
    /**
     * Filled only by buildReport from the view's event log, not by any sensor; it forms the last
     * column of each payload row.
     */
    private final List<String> extraRecords = new ArrayList<>();

    /**
     * startTime is set in registerSensors and subtracted from every stored timestamp; the
     * *LastTime fields hold absolute wall-clock times of each sensor's last stored reading, start
     * at 0 so the first event always passes the throttle, and are not cleared by reset.
     */
    private long startTime = 0;
    /**
     * Default 80 ms gap between stored readings of one sensor; configure can only lower it,
     * accepting 1 to 79.
     */
    private int minIntervalMs = 80;
    private long accelLastTime = 0;
    private long gravityLastTime = 0;
    private long gyroLastTime = 0;
    private long lightLastTime = 0;
    private long linearLastTime = 0;
    private long magneticLastTime = 0;
    private long orientationLastTime = 0;
    private long rotationLastTime = 0;
    private long stepLastTime = 0;
    private long pressureLastTime = 0;

    private CaptchaWebView view;

    /**
     * Keeps the application context rather than the view's own context, and keeps the view for
     * buildReport to read its event log.
     */
    public SensorCollector(CaptchaWebView view) {
        this.view = view;
        this.context = view.getContext().getApplicationContext();
    }

    /**
     * Clears all record lists and unregisters, but keeps sensorManager, startTime and the
     * last-time fields; nothing is collected again until configure registers the listener anew.
     */
    public void reset() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        accelerometerRecords.clear();
        gravityRecords.clear();
        gyroRecords.clear();
        lightRecords.clear();
        linearAccRecords.clear();
        magneticRecords.clear();
        orientationRecords.clear();
        rotationRecords.clear();
        stepCountRecords.clear();
        pressureRecords.clear();
        if (extraRecords != null) {
            extraRecords.clear();
        }
    }

    /**
     * Call this to start collection: it is the only path to registerSensors. Example: minInterval
     * 50 and precision 3 set a 50 ms throttle and put the digit 3 between two decoded pieces of
     * singleFormat; minInterval 0 or 100 leaves the current interval, and precision 0 or 10
     * selects the fixed format instead.
     */
    public void configure(int minInterval, int precision) {
        if (minInterval > 0 && minInterval < 80) {
            this.minIntervalMs = minInterval;
        }
        if (precision > 0 && precision < 10) {
            singleFormat = decodeHexXor("", 74) + precision + decodeBase64Xor("");
        } else {
            singleFormat = decodeBase64Xor("");
        }
        tripleFormat = singleFormat +
                decodeBase64Xor("") +
                singleFormat + decodeHexXor("", 12) + singleFormat +
                decodeBase64Xor("");

        // If the system service lookup yields null, nothing is registered and every list stays
        // empty, so reports are built from placeholders only.
        sensorManager = (SensorManager) context.getSystemService("");

        if (sensorManager == null) {
            return;
        }

        registerSensors();

    }

    /**
     * Restarts the relative clock, so timestamps stored after a second configure call count from
     * the new start while the lists may still hold older entries.
     */
    private void registerSensors() {
        startTime = System.currentTimeMillis();
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);

        Sensor gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_UI);

        Sensor gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensorManager.registerListener(this, gyroscopeSensor, SensorManager.SENSOR_DELAY_UI);

        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_UI);

        Sensor linearAccelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        sensorManager.registerListener(this, linearAccelerometerSensor, SensorManager.SENSOR_DELAY_UI);

        Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI);


        Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_UI);

        Sensor rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);

        // TYPE_STEP_COUNTER exists only on API 19 and later; it is registered at the fastest rate,
        // but onSensorChanged still applies minIntervalMs to it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Sensor stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            sensorManager.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        Sensor segmentationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        sensorManager.registerListener(this, segmentationSensor, SensorManager.SENSOR_DELAY_UI);

    }

    /**
     * Setting sensorManager to null makes a later reset skip unregistering; configure fetches the
     * service again.
     */
    public void stop() {
        //取消注册传感器监听器
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    /**
     * Refreshes extraRecords from the view on every call, so the last column reflects the event
     * log as of this report; returns an empty string when signing fails.
     */
    public String buildReport() {
        extraRecords.clear();
        extraRecords.addAll(view.getEventLog());
        return encodeSignature();
    }

    /**
     * Loads a class by name and invokes its static method taking one String, casting the result to
     * byte[]; a missing class or method, an exception inside it, or a non-byte[] result all end in
     * the catch and yield "", as does a null result.
     */
    private String encodeSignature() {
        String s = buildPayload();
        byte[] sign = null;
        try {
            sign = (byte[]) Class.forName(decodeBase64Xor("")).getDeclaredMethod(decodeBase64Xor(""), String.class).invoke(null, s);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        if (sign == null) {
            return "";
        }

        // NO_WRAP keeps the Base64 text on one line with no newlines.
        s = Base64.encodeToString(sign, Base64.NO_WRAP);
        return s;
    }

    /**
     * Parses "start<separator>end" from buildTimeIndex; if the first number fails to parse both
     * stay 0 and no rows are written, and if only the second fails the end stays 0, so again the
     * loop is skipped.
     */
    private String buildPayload() {
        String[] wf = buildTimeIndex().split(decodeBase64Xor(""));
        int startIndex = 0, endIndex = 0;
        try {
            startIndex = Integer.parseInt(wf[0]);
            endIndex = Integer.parseInt(wf[1]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        StringBuilder stringBuilder = new StringBuilder(3000);

        //拼接传感器数据
        for (int tmp = startIndex; tmp < endIndex; tmp++) {
            if (tmp < accelerometerRecords.size()) {
                stringBuilder.append(accelerometerRecords.get(tmp));
            } else {
                stringBuilder.append(decodeBase64Xor(""));
            }
            if (tmp < gravityRecords.size()) {
                stringBuilder.append(gravityRecords.get(tmp));
            } else {
                stringBuilder.append(decodeBase64Xor(""));
            }
            if (tmp < gyroRecords.size()) {
                stringBuilder.append(gyroRecords.get(tmp));
            } else {
                stringBuilder.append(decodeBase64Xor(""));
            }
            if (tmp < lightRecords.size()) {
                stringBuilder.append(lightRecords.get(tmp));
            } else {
                stringBuilder.append(decodeBase64Xor(""));
            }
            if (tmp < linearAccRecords.size()) {
                stringBuilder.append(linearAccRecords.get(tmp));
            } else {
                stringBuilder.append(decodeBase64Xor(""));
            }
            if (tmp < magneticRecords.size()) {
                stringBuilder.append(magneticRecords.get(tmp));
            } else {
                stringBuilder.append(decodeBase64Xor(""));
            }
            if (tmp < orientationRecords.size()) {
                stringBuilder.append(orientationRecords.get(tmp));
            } else {
                stringBuilder.append(decodeHexXor("", 96));
            }
            if (tmp < rotationRecords.size()) {
                stringBuilder.append(rotationRecords.get(tmp));
            } else {
                stringBuilder.append(decodeBase64Xor(""));
            }
            if (tmp < stepCountRecords.size()) {
                stringBuilder.append(stepCountRecords.get(tmp));
            } else {
                stringBuilder.append(decodeBase64Xor(""));
            }
            if (tmp < pressureRecords.size()) {
                stringBuilder.append(pressureRecords.get(tmp));
            } else {
                stringBuilder.append(decodeHexXor("", 126));
            }
            if (tmp < extraRecords.size()) {
                stringBuilder.append(extraRecords.get(tmp) + decodeBase64Xor(""));
            } else {
                stringBuilder.append(decodeBase64Xor(""));
            }
        }
        String s = stringBuilder.toString();
        // Drops the final character, the separator left after the last row's event-log field.
        if (!s.isEmpty()) {
            s = s.substring(0, s.length() - 1);
        }
        // The value from Config.getRetryTimeoutMillis is used here as the maximum character length
        // of the payload.
        s = trimToLimit(s, Config.getRetryTimeoutMillis());
        return s;
    }

    /**
     * Picks the longest of nine lists (orientation and event log are not compared); with strict
     * less-than, ties keep the earlier list, and since maxLength starts at -1 the accelerometer
     * list is chosen even when every list is empty. Example: startTime 1000 and last stored
     * reading at 9000 give 9000 - 1000 - 5000 = 3000, so findIndex seeks the entry near 3000 ms,
     * about five seconds before the newest reading.
     */
    private String buildTimeIndex() {
        int maxLength = -1;
        long lastTime = -1;
        List longestList = null;
        if (maxLength < accelerometerRecords.size()) {
            maxLength = accelerometerRecords.size();
            longestList = accelerometerRecords;
            lastTime = accelLastTime;
        }
        if (maxLength < gravityRecords.size()) {
            maxLength = gravityRecords.size();
            longestList = gravityRecords;
            lastTime = gravityLastTime;
        }
        if (maxLength < gyroRecords.size()) {
            maxLength = gyroRecords.size();
            longestList = gyroRecords;
            lastTime = gyroLastTime;
        }
        if (maxLength < magneticRecords.size()) {
            maxLength = magneticRecords.size();
            longestList = magneticRecords;
            lastTime = magneticLastTime;
        }
        if (maxLength < lightRecords.size()) {
            maxLength = lightRecords.size();
            longestList = lightRecords;
            lastTime = lightLastTime;
        }

        if (maxLength < linearAccRecords.size()) {
            maxLength = linearAccRecords.size();
            longestList = linearAccRecords;
            lastTime = linearLastTime;
        }

        if (maxLength < rotationRecords.size()) {
            maxLength = rotationRecords.size();
            longestList = rotationRecords;
            lastTime = rotationLastTime;
        }

        if (maxLength < stepCountRecords.size()) {
            maxLength = stepCountRecords.size();
            longestList = stepCountRecords;
            lastTime = stepLastTime;
        }

        if (maxLength < pressureRecords.size()) {
            maxLength = pressureRecords.size();
            longestList = pressureRecords;
            lastTime = pressureLastTime;
        }
        lastTime = lastTime - startTime - 5000;
        if (lastTime < 0) {
            // When the newest reading is less than five seconds after startTime, the result
            // carries no start number, only a decoded prefix and the list length.
            return decodeBase64Xor("") + maxLength;
        }

        int startIndex = findIndex(longestList, lastTime);
        return startIndex + decodeBase64Xor("") + maxLength;
    }

    /**
     * 从开头逐段删除内容，直到长度不超过限制
     */
    private String trimToLimit(String content, int length) {
        // First cuts everything after the last occurrence of a decoded marker, keeping the marker;
        // if there is none the result is empty.
        content = content.substring(0, content.lastIndexOf(decodeHexXor("", 65)) + 1);
        int startIndex = -1;
        int oldLength = content.length();
        int newLength = content.length();
        // Walks forward through separators until the remaining length fits. Example: length 120,
        // limit 100, separators at 10 and 25: after 10 the length counts as 110, after 25 as 95,
        // so the text from index 26 on (94 characters) is returned. If the text already fits,
        // startIndex stays -1 and substring(0) returns it whole.
        while (newLength > length) {
            startIndex = content.indexOf(decodeBase64Xor(""), startIndex + 1);
            if (startIndex != -1) {
                newLength = oldLength - startIndex;
            }
        }
        content = content.substring(startIndex+1);
        return content;
    }

    /**
     * 按记录的时间戳二分查找起始下标
     */
    private int findIndex(List startTimeList, long lastTime) {
        // Binary search on the leading timestamp of each entry; an exact match returns its index
        // at once.
        int startIndex;
        int start = 0, end = startTimeList.size();

        int mid = 0;
        long val = 0;
        while (start < end) {
            mid = (start + end) / 2;
            String obj = startTimeList.get(mid).toString();
            String[] wf = obj.split(decodeBase64Xor(""));
            val = Long.parseLong(wf[0]);
            if (val == lastTime) {
                return mid;
            } else if (val < lastTime) {
                start = mid + 1;
            } else {
                end = mid;
            }
        }
        // After a miss, mid is the last probed index; the entry before it replaces mid only when
        // that entry is later than the target. Example with times 0, 100, 200, 300: target 250
        // probes 2 then 3 and returns 3; target 50 probes 2, 1, 0, clamps startIndex to 0, and
        // returns 0 since 0 is not later than 50.
        startIndex = mid - 1;
        if (startIndex < 0) {
            startIndex = 0;
        }
        String obj = startTimeList.get(startIndex).toString();
        String[] wf = obj.split(decodeHexXor("", 61));
        if (Long.parseLong(wf[0]) > lastTime) {
            mid = startIndex;
        }
        return mid;
    }

    /**
     * 停止采集并注销传感器监听器
     */
    public void release() {
        //取消注册传感器监听器
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    /**
     * Accuracy changes are ignored; only values are recorded.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Timestamps come from the wall clock at delivery, not event.timestamp. Each case stores a
     * reading only if at least minIntervalMs has passed since that sensor's last stored one
     * (interval 80, last at 1000: an event at 1050 is skipped, one at 1080 is stored), and the
     * last time moves only when a reading is stored. Any exception, such as a shorter values
     * array, drops that reading.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        try {
            switch (event.sensor.getType()) {
                // 加速度传感器
                case Sensor.TYPE_ACCELEROMETER:
                    if (now - accelLastTime >= minIntervalMs) {
                        float xAccelerometer = event.values[0];
                        float yAccelerometer = event.values[1];
                        float zAccelerometer = event.values[2];
                        String s = (now - startTime + decodeBase64Xor("") + String.format(tripleFormat, xAccelerometer, yAccelerometer, zAccelerometer));
                        if (accelerometerRecords.size() > 62) {
                            accelerometerRecords.remove(0);
                        }
                        accelerometerRecords.add(s);
                        accelLastTime = now;
                    }
                    break;

                // 线性加速度传感器
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    if (now - linearLastTime >= minIntervalMs) {
                        float x = event.values[0];
                        float y = event.values[1];
                        float z = event.values[2];
                        // Stores the squared magnitude without a square root: x 3, y 4, z 0 give
                        // 25.
                        String s = now - startTime + decodeHexXor("", 22) +
                                String.format(singleFormat, (x * x + y * y + z * z)) + decodeBase64Xor("");
                        if (linearAccRecords.size() > 62) {
                            linearAccRecords.remove(0);
                        }
                        linearAccRecords.add(s);
                        linearLastTime = now;
                    }
                    break;

                // 陀螺仪传感器
                case Sensor.TYPE_GYROSCOPE:
                    if (now - gyroLastTime >= minIntervalMs) {
                        float xGyroscope = event.values[0];
                        float yGyroscope = event.values[1];
                        float zGyroscope = event.values[2];
                        String s = (now - startTime + decodeBase64Xor("") + String.format(tripleFormat, xGyroscope, yGyroscope, zGyroscope));
                        if (gyroRecords.size() > 62) {
                            gyroRecords.remove(0);
                        }
                        gyroRecords.add(s);
                        gyroLastTime = now;
                    }
                    break;

                // 方向传感器
                case Sensor.TYPE_ORIENTATION:
                    if (now - orientationLastTime >= minIntervalMs) {
                        float azimuth = event.values[0];
                        float pitch = event.values[1];
                        float roll = event.values[2];
                        String s = (now - startTime + decodeHexXor("", 89) + String.format(tripleFormat, azimuth, pitch, roll));
                        if (orientationRecords.size() > 62) {
                            orientationRecords.remove(0);
                        }
                        orientationRecords.add(s);
                        orientationLastTime = now;
                    }
                    break;

                // 气压传感器
                case Sensor.TYPE_PRESSURE:
                    if (now - pressureLastTime >= minIntervalMs) {
                        float v = event.values[0];
                        String s = (now - startTime + decodeBase64Xor("") +
                                String.format(singleFormat, v) + decodeHexXor("", 122));
                        if (pressureRecords.size() > 62) {
                            pressureRecords.remove(0);
                        }
                        pressureRecords.add(s);
                        pressureLastTime = now;
                    }
                    break;


                // 环境光传感器
                case Sensor.TYPE_LIGHT:
                    if (now - lightLastTime >= minIntervalMs) {
                        // The lux value is truncated to int, so 123.9 is stored as 123.
                        int lux = (int) event.values[0];
                        String s = (now - startTime + decodeHexXor("", 91) + lux + decodeBase64Xor(""));
                        if (lightRecords.size() > 62) {
                            lightRecords.remove(0);
                        }
                        lightRecords.add(s);
                        lightLastTime = now;
                    }
                    break;

                // 旋转量传感器
                case Sensor.TYPE_ROTATION_VECTOR:
                    if (now - rotationLastTime >= minIntervalMs) {
                        float x = event.values[0];
                        float y = event.values[1];
                        float z = event.values[2];
                        float scalar = event.values[3];
                        // Stores x on its own and then the sum of squares of y, z and the scalar:
                        // y, z and scalar all 0.5 give 0.75. Devices reporting fewer than four
                        // values throw here and the reading is dropped.
                        String s = now - startTime + decodeBase64Xor("") +
                                String.format(singleFormat, x) + decodeBase64Xor("") +
                                String.format(singleFormat, (y * y +
                                        z * z + scalar * scalar)) + decodeBase64Xor("");
                        if (rotationRecords.size() > 62) {
                            rotationRecords.remove(0);
                        }
                        rotationRecords.add(s);
                        rotationLastTime = now;
                    }
                    break;

                // 重力传感器
                case Sensor.TYPE_GRAVITY:
                    if (now - gravityLastTime >= minIntervalMs) {
                        float xGravity = event.values[0];
                        float yGravity = event.values[1];
                        float zGravity = event.values[2];
                        String s = now - startTime + decodeBase64Xor("") + String.format(tripleFormat, xGravity, yGravity, zGravity);
                        if (gravityRecords.size() > 62) {
                            gravityRecords.remove(0);
                        }
                        gravityRecords.add(s);
                        gravityLastTime = now;
                    }
                    break;
                // 磁场传感器
                case Sensor.TYPE_MAGNETIC_FIELD:
                    if (now - magneticLastTime >= minIntervalMs) {
                        float xMagnetometer = event.values[0];
                        float yMagnetometer = event.values[1];
                        float zMagnetometer = event.values[2];
                        String s = (now - startTime + decodeBase64Xor("") + String.format(tripleFormat, xMagnetometer, yMagnetometer, zMagnetometer));
                        if (magneticRecords.size() > 62) {
                            magneticRecords.remove(0);
                        }
                        magneticRecords.add(s);
                        magneticLastTime = now;
                    }
                    break;

                case Sensor.TYPE_STEP_COUNTER:
                    if (now - stepLastTime >= minIntervalMs) {
                        // The step count is truncated to int before it is stored.
                        int step = (int) event.values[0];
                        String s = now - startTime + decodeHexXor("", 65) + step + decodeBase64Xor("");
                        if (stepCountRecords.size() > 62) {
                            stepCountRecords.remove(0);
                        }
                        stepCountRecords.add(s);
                        stepLastTime = now;
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each pair of characters becomes one byte, the first giving the high nibble and the second
     * the low, from each character's position in a lookup string; an odd last character is
     * ignored. The first byte is XORed with a fixed constant, and every later byte with the
     * previous byte's value before its own change and a key derived from kInt. Any exception
     * yields null.
     */
    public static String decodeHexXor(String src, int kInt) {
        try {
            int len = src.length() / 2;
            char[] chars = src.toCharArray();
            byte[] buffer = new byte[len];
            byte bt;
            for (int i = 0; i < len; i++) {
                bt = (byte) ("".indexOf(chars[i * 2]) << 4 | "".indexOf(chars[i * 2 + 1]));
                buffer[i] = bt;
            }
            byte k = (byte) (kInt ^ 0b1111011);
            int len2 = buffer.length;
            buffer[0] ^= 0b1100110;
            byte tem = buffer[0];
            for (int i = 1; i < len2; i++) {
                byte original = buffer[i];
                buffer[i] ^= tem ^ k;
                tem = original;
            }
            return new String(buffer, "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64-decodes the input, then XORs byte i with key byte i modulo the key length, repeating
     * the key over the buffer; any exception yields null without a stack trace.
     */
    public static String decodeBase64Xor(String src) {
        try {
            byte[] buffer = Base64.decode(src, Base64.DEFAULT);
            int len = buffer.length;
            byte[] k = "".getBytes();
            int len2 = k.length;
            for (int i = 0; i < len; i++) {
                buffer[i] ^= k[i % len2];
            }
            return new String(buffer, "");
        } catch (Exception e) {
            return null;
        }
    }
}

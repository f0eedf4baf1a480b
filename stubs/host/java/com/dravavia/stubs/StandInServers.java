// Starts the stand-in servers on 127.0.0.1 at the ports the app's settings name, for the example
// host: the API gateway (stubs/host/.../server/ApiGatewayServer) with its app release catalogue
// (AppVersionRoutes, one release published), the IoT cloud and voice platform (CloudServer, with a
// firmware and a skill published) and the MQTT broker (MqttBroker);
// two stand-in beacons in range (stubs/host/.../beacon/BeaconDevice) with the gateway's beacon
// endpoints (BeaconRoutes); two stand-in GATT devices in range (stubs/host/.../gatt/GattDevice) with
// the gateway's BLE endpoints and their product's schema file (GattRoutes), and one of a product the
// cloud has no schema for; four stand-in mesh nodes in range (stubs/host/.../mesh/MeshNode; pids 20001, 20002, 20003) with the
// gateway's mesh endpoints and schema (MeshRoutes);
// two stand-in locks in range (stubs/host/.../lock/LockDevice) with the gateway's lock
// endpoints (LockRoutes); a stand-in LAN gateway in range with two sub-devices
// (stubs/host/.../lan/LanDevice), the gateway's cipher endpoint (LanRoutes) and its product's TSL file;
// a stand-in camera (stubs/host/.../camera/CameraDevice) known to the cloud, serving its live,
// recorded and encrypted streams through the video service.
package com.dravavia.stubs;

import android.content.Context;
import com.dravavia.mggo.R;
import com.dravavia.stubs.beacon.BeaconDevice;
import com.dravavia.stubs.camera.CameraDevice;
import com.dravavia.stubs.gatt.GattDevice;
import com.dravavia.stubs.server.GattRoutes;
import com.dravavia.stubs.mesh.MeshNode;
import com.dravavia.stubs.server.ApiGatewayServer;
import com.dravavia.stubs.server.AppVersionRoutes;
import com.dravavia.stubs.server.CloudServer;
import com.dravavia.stubs.server.MqttBroker;
import com.dravavia.stubs.server.BeaconRoutes;
import com.dravavia.stubs.server.MeshRoutes;
import com.dravavia.stubs.lock.GattPeripheral;
import com.dravavia.stubs.lock.DfuTarget;
import com.dravavia.stubs.lock.LockDevice;
import com.dravavia.stubs.server.LockRoutes;
import com.dravavia.stubs.lan.LanDevice;
import com.dravavia.stubs.server.LanRoutes;
import java.io.IOException;

public final class StandInServers {
    public final ApiGatewayServer gateway;
    public final AppVersionRoutes versions;
    public final CloudServer cloud;
    public final MqttBroker broker;
    public final BeaconRoutes beacons;
    public final BeaconDevice[] beaconDevices = {
        new BeaconDevice("A1:B2:C3:00:00:01", 10001, 0xBC11), new BeaconDevice("A1:B2:C3:00:00:02", 10001, 0xBD40)
    };

    public final GattRoutes gatt;
    /** The lamp's firmware 1.1.0 on the gateway's file host, and its sign (CRC-16). */
    public final String gattFirmwareUrl;
    public final int gattFirmwareSign;
    public final GattDevice[] gattDevices = {new GattDevice("C4:D5:E6:00:00:01", 10002), new GattDevice("C4:D5:E6:00:00:02", 10002)};
    /** The lock firmware package (DFU) on the gateway's file host. */
    public final String lockFirmwareUrl;
    /** Reset, of a product the cloud has no schema for (an add of it fails). */
    public final GattDevice strangerDevice = new GattDevice("C4:D5:E6:00:00:03", 4242);
    public final MeshRoutes mesh;
    public final MeshNode[] meshNodes = {
        new MeshNode("C1:D2:E3:00:00:01", 20001, 1, MeshNode.ATTRIBUTES), new MeshNode("C1:D2:E3:00:00:02", 20001, 2, MeshNode.ATTRIBUTES),
        new MeshNode("C1:D2:E3:00:00:03", 20002, 1, MeshNode.ATTRIBUTES), new MeshNode("C1:D2:E3:00:00:04", 20003, 1, MeshNode.ATTRIBUTES)
    };
    public final LockRoutes locks;
    public final LockDevice[] lockDevices = {
        new LockDevice("C0:FF:EE:00:00:01", 1001, "a1LockProduct01"), new LockDevice("C0:FF:EE:00:00:02", 1002, "a1LockProduct02")
    };
    public final LanRoutes lan;
    public final LanDevice[] lanDevices = {
        new LanDevice("C0:1A:B0:00:00:01", 3001).property("1000", LanDevice.BOOL, "00").property("1006", LanDevice.BOOL, "00")
            .tslProperty("Brightness", LanDevice.INT, "00000032").subDevice("A1:B2:C3:D4:E5:01").subDevice("A1:B2:C3:D4:E5:02")
    };

    /** Activated with the cloud as iotId iot-2fab0597b8cf3f7e; 4 segments (8 s) on its card. */
    public final CameraDevice camera = new CameraDevice("a1camera", "c0ffee0c0001", 4);

    public StandInServers(Context app) throws IOException {
        String host = app.getString(R.string.network_host);
        gateway = new ApiGatewayServer(app.getString(R.string.network_app_key), app.getString(R.string.network_client_id),
                app.getString(R.string.network_client_secret), Integer.parseInt(host.substring(host.indexOf(':') + 1))).start();
        versions = new AppVersionRoutes(gateway);
        versions.publish("android", "1.1.0", 0, "http://127.0.0.1/mggo-1.1.0.apk", "Faster device pairing.");
        String cloudHost = app.getString(R.string.cloud_host);
        cloud = new CloudServer(gateway, app.getString(R.string.network_client_id), app.getString(R.string.network_client_secret),
                Integer.parseInt(cloudHost.substring(cloudHost.indexOf(':') + 1))).start();
        cloud.addFirmware("a1product", "1.1.0");
        cloud.addSkill("2024001", "3");
        broker = MqttBroker.at(app.getString(R.string.mqtt_broker));
        beacons = new BeaconRoutes(gateway);
        for (BeaconDevice beacon : beaconDevices) beacons.addDevice(beacon.dn, beacon.pid, beacon.auth, beacon.secret);
        BeaconDevice.start(app, beaconDevices);
        gatt = new GattRoutes(gateway);
        gatt.publish("", "bleSchema_" + app.getString(R.string.ble_env) + "_10002", GattRoutes.LAMP_SCHEMA.getBytes());
        for (GattDevice device : gattDevices) gatt.addDevice(device);
        gattDevices[0].reset = false; // added to an account before; the second waits to be added
        byte[] firmware = new byte[3000];
        new java.util.Random(10002).nextBytes(firmware);
        gattFirmwareUrl = gatt.publish("ota", "lamp-1.1.0.bin", firmware);
        gattFirmwareSign = GattDevice.crc16(firmware);
        GattDevice.start(app, gattDevices);
        GattDevice.start(app, strangerDevice);
        byte[] lockImage = new byte[4096];
        for (int i = 0; i < lockImage.length; i++) lockImage[i] = (byte) (i * 31 + (i >> 8));
        lockFirmwareUrl = gatt.publish("lock", "nordic_update.zip", DfuTarget.firmwarePackage(lockImage, 0x010004));
        mesh = new MeshRoutes(gateway);
        mesh.setSchema(MeshNode.SCHEMA);
        meshNodes[2].vCode = meshNodes[3].vCode = "2024"; // the vendor code of a pid scan
        for (MeshNode node : meshNodes) mesh.addDevice(node.dn, node.staticOob);
        MeshNode.start(app, meshNodes);
        locks = new LockRoutes(gateway);
        for (LockDevice lock : lockDevices) locks.addLock(lock.deviceName, lock.productKey, lock.pid, lock.secret);
        GattPeripheral.start(app, lockDevices);
        lan = new LanRoutes(gateway);
        for (LanDevice device : lanDevices) lan.addDevice(device.deviceName, device.pid, device.secret);
        gatt.publish("", LanDevice.PRODUCT_KEY, LanDevice.TSL.getBytes());
        GattPeripheral.start(app, lanDevices);
        camera.start(cloud.host());
    }

    /**
     * Fills the placeholders of a calls-file line: {sms:MOBILE} is the SMS code last sent there;
     * {lock:NAME:iotId|tempK|appToken} the session keys the cloud issued when lock NAME was added;
     * {lockFirmware} the URL of the lock firmware package; {gattFirmware:url|sign} the GATT lamp's
     * published firmware.
     */
    public String fill(String line) {
        line = line.replace("{gattFirmware:url}", gattFirmwareUrl).replace("{gattFirmware:sign}", String.valueOf(gattFirmwareSign));
        java.util.regex.Matcher lock = java.util.regex.Pattern.compile("\\{lock:(\\w+):(iotId|tempK|appToken)\\}").matcher(line);
        StringBuffer filled = new StringBuffer();
        while (lock.find()) {
            LockRoutes.Lock l = locks.lock(lock.group(1));
            String key = l == null ? "" : "iotId".equals(lock.group(2)) ? l.iotId : "tempK".equals(lock.group(2)) ? l.tempK : l.appToken;
            lock.appendReplacement(filled, key == null ? "" : key);
        }
        lock.appendTail(filled);
        line = filled.toString().replace("{lockFirmware}", lockFirmwareUrl);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{sms:([^}]*)\\}").matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) m.appendReplacement(out, gateway.smsCode(m.group(1)));
        m.appendTail(out);
        return out.toString();
    }

    public void close() {
        broker.close();
        cloud.close();
        gateway.close();
        BeaconDevice.stop();
        gatt.close();
        GattDevice.stop();
        MeshNode.stop();
        mesh.close();
        GattPeripheral.stop();
        camera.stop();
    }
}

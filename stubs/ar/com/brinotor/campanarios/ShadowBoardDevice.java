// Robolectric wiring for the board stand-in: lists a BoardStandIn as a paired Bluetooth device and
// connects each RFCOMM socket that the app creates for it to that stand-in. Install it with
// @Config(shadows = ShadowBoardDevice.class) and call pair().
package ar.com.brinotor.campanarios;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothDevice.class)
public class ShadowBoardDevice extends ShadowBluetoothDevice {
    public static final String ADDRESS = "00:1A:7D:DA:71:13";
    private final BoardStandIn board = new BoardStandIn();

    /** Turns Bluetooth on and pairs one board stand-in, which it returns. */
    public static BoardStandIn pair(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ShadowBoardDevice shadow = Shadow.extract(device);
        shadow.setName("Campanario CP-0A1B");
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return shadow.board;
    }

    /** A fresh socket each time, served by this device's stand-in until the app closes it. */
    @Implementation
    @Override protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        boolean[] connected = new boolean[1];
        Thread serving = new Thread(() -> board.serve(link.getOutputStreamSink(), link.getInputStreamFeeder(), () -> {
            // open until the socket, once connected, is closed
            connected[0] |= socket.isConnected();
            return !connected[0] || socket.isConnected();
        }), "board-stand-in");
        serving.setDaemon(true); serving.start();
        return socket;
    }
}

package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The calls the screen makes on the equalizer service. Band levels run from -15 to 15.
 */
public interface EqualizerService {
    int getBandLevel(int band) throws RemoteException;

    void setBandLevel(int band, int level) throws RemoteException;

    String[] getBandNames() throws RemoteException;

    void setCustomized(boolean customized) throws RemoteException;

    int getVolume() throws RemoteException;

    void setVolume(int volume) throws RemoteException;

    int getBassLevel() throws RemoteException;

    void setBassLevel(int level) throws RemoteException;

    int getVirtualizerLevel() throws RemoteException;

    void setVirtualizerLevel(int level) throws RemoteException;

    boolean isEnabled() throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    /** Local binder base; the service runs in the same process, so no marshalling is needed. */
    abstract class EqualizerServiceStub extends Binder implements EqualizerService {
        public static EqualizerService toInterface(IBinder binder) {
            if (binder instanceof EqualizerService) {
                return (EqualizerService) binder;
            }
            return null;
        }
    }
}

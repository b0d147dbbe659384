package velrenia.pass.Helpers;

/*
Detect specific Hardware
 */

public class HardwareDetection {
    //Check if it's a Datalogic device
    public boolean IsDatalogic(){
        // Probes for the Datalogic SDK class; only its presence on the classpath decides the
        // result.
        try {
            Class.forName("com.datalogic.decode.BarcodeManager");
            return true;// If found class
        }
        catch (ClassNotFoundException e) {
            return false;// If not found the class
        }
    }
}

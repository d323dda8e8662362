// Stand-in for the phone's Nokia vibra control (com.nokia.mid.ui), which no registry serves. It
// drives no device: it only reports on standard output what the game asks of the vibra.
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * No range check is made on freq or duration, unlike Nokia's, which throws.
     */
    public static void startVibra(int freq, long duration) {
        System.out.println("Vibra: start freq " + freq + ", " + duration + " ms");
    }

    public static void stopVibra() {
        System.out.println("Vibra: stop");
    }
}

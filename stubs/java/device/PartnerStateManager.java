/*
 * Stand-in for the phone's partner-control device layer (a vendor OS service, not published).
 * Its ROM version and device flags come from the settings (Java system properties)
 * partner.romVersion and partner.deviceFlags, and tests may set them. It cannot check a
 * server's verifyCode without the device's key, so activateDevice never activates: it answers
 * -5 ("data invalid").
 */
package device;

public class PartnerStateManager {
    private static final PartnerStateManager INSTANCE = new PartnerStateManager();
    private int romVersion = Integer.getInteger("partner.romVersion", 1);
    private int deviceFlags = Integer.getInteger("partner.deviceFlags", 0);
    private boolean disabled;

    public static PartnerStateManager getInstance() {
        return INSTANCE;
    }

    public int getRomVersion() {
        return romVersion;
    }

    public void setRomVersion(int romVersion) {
        this.romVersion = romVersion;
    }

    public int getDeviceFlags() {
        return deviceFlags;
    }

    public void setDeviceFlags(int deviceFlags) {
        this.deviceFlags = deviceFlags;
    }

    /** Whether the device carries any of the given partner flags. */
    public boolean checkSupported(int flags) {
        return (flags & deviceFlags & 0x3fffffff) != 0;
    }

    public int activateDevice(int partnerId, byte[] verifyCode, Object extra) {
        return -5;
    }

    public int disableDevice() {
        disabled = true;
        return 0;
    }

    public boolean isDisabled() {
        return disabled;
    }
}

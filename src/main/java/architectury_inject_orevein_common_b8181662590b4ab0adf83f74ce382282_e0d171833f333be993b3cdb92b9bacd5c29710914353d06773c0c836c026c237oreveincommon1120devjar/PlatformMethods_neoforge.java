/*
 * Reports the current target platform as the fixed string "neoforge", with no other state or
 * logic.
 */
package architectury_inject_orevein_common_b8181662590b4ab0adf83f74ce382282_e0d171833f333be993b3cdb92b9bacd5c29710914353d06773c0c836c026c237oreveincommon1120devjar;

public final class PlatformMethods_neoforge {

    public static String getCurrentTarget() {
        return "neoforge";
    }
}

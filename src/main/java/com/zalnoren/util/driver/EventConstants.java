package com.zalnoren.util.driver;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * Topic and property names for events send when connection states are changed.
 * </p>
 */
@ProviderType
public interface EventConstants {
    /**
     * The topic used to notify when the device starts to connect.
     * The event has a {@code controller.id} property which identifies the controller.
     */
    public static final String CONNECTING = "com/zalnoren/util/driver/EventConstants/CONNECTING";
    /**
     * The topic used to notify when the device is connected.
     * The event has a {@code controller.id} property which identifies the controller.
     */
    public static final String CONNECTED = "com/zalnoren/util/driver/EventConstants/CONNECTED";

    /**
     * The topic used to notify when the device is disconnected.
     * The event has a {@code controller.id} property which identifies the controller,
     * a {@code disconnected.code} property which indicates the type of the disconnect
     * and if there is a thrown exception - a {@code disconnected.exception} property containing the exception.
     */
    public static final String DISCONNECTED = "com/zalnoren/util/driver/EventConstants/DISCONNECTED";

    /**
     * The topic used to notify when the device is updating its firmware.
     * The event has a {@code controller.id} property which identifies the controller.
     */
    public static final String UPDATING_FIRMWARE = "com/zalnoren/util/driver/EventConstants/UDPATING_FIRMWARE";

    /**
     * Event property that contains the identifier of the controller.
     */
    public static final String CONTROLLER_ID = "controller.id";

    /**
     * Event property that contains the code for the disconnect reason.
     */
    public static final String DISCONNECTED_CODE = "disconnected.code";

    /**
     * Event property that contains the message for the disconnect reason.
     */
    public static final String DISCONNECTED_MESSAGE = "disconnected.message";

    /**
     * Event property that contains the exception that made the device disconnect.
     */
    public static final String DISCONNECTED_EXCEPTION = "disconnected.exception";

    // Disconnect error codes

    /**
     * error code 0xFFFFFFFF indicating general communication error.
     */
    public static final Integer COMMUNICATION_ERROR = -1;
    /**
     * error code 0xFFFFFFFE indicating wrong credentials error.
     */
    public static final Integer WRONG_CREDENTIALS = -2;
    /**
     * error code 0xFFFFFFFD indicating that configuration is updated error.
     */
    public static final Integer CONFIGURATION_UPDATED = -3;
    /**
     * error code 0xFFFFFFFC indicating that configuration is deleted.
     */
    public static final Integer CONFIGURATION_DELETED = -4;
    /**
     * error code 0xFFFFFFFB indicating that session is expired error.
     */
    public static final Integer SESSION_EXPIRED = -5;

    /**
     * error code 0xFFFFFFFA indicating that a bundle associated with a controller is not active.
     */
    public static final Integer NOT_ACTIVE = -6;
    /**
     * error code 0xFFFFFFF9 indicating that a bundle has missing dependencies.
     */
    public static final Integer DEPENDENCY_MISSING = -7;
    /**
     * error code 0xFFFFFFF8 indicating that a controller is not configured.
     */
    public static final Integer NOT_CONFIGURED = -8;
    /**
     * error code 0xFFFFFFF7 indicating that a firmware update failed.
     */
    public static final Integer FIRMWARE_UPDATE_ERROR = -9;
    /**
     * error code 0xFFFFFFF6 indicating that a session cannot be established due to missing keys.
     */
    public static final Integer MISSING_SECURITY_KEYS = -10;
}

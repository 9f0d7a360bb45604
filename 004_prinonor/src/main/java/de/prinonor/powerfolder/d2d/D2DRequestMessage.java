package de.prinonor.powerfolder.d2d;

import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * A request of a device to the server (device-to-device protocol), with the code by which its
 * reply is matched.
 */
public abstract class D2DRequestMessage extends Message {

    private static final long serialVersionUID = 1L;

    private final String requestCode;

    protected D2DRequestMessage(String requestCode) {
        this.requestCode = requestCode;
    }

    public String getRequestCode() {
        return requestCode;
    }

    /**
     * @return true if the request can be handled: it has a request code.
     */
    public boolean isValid() {
        return StringUtils.isNotBlank(requestCode);
    }
}

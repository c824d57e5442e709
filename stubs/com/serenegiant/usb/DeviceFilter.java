// Stand-in for the USB (UVC) camera library's device filter; a plain stand-in written from the
// app's callers, not the library's code.
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One &lt;usb-device&gt; entry of an xml resource: vendor-id, product-id, class, subclass,
 * protocol (decimal or 0x hex); a missing value (-1) matches anything. Class, subclass and
 * protocol match the device's own or one of its interfaces'.
 */
public final class DeviceFilter {
    private final int mVendorId;
    private final int mProductId;
    private final int mClass;
    private final int mSubclass;
    private final int mProtocol;

    private DeviceFilter(XmlResourceParser parser) {
        mVendorId = readInt(parser, "vendor-id");
        mProductId = readInt(parser, "product-id");
        mClass = readInt(parser, "class");
        mSubclass = readInt(parser, "subclass");
        // Only these five attributes are read in this stub, while the library's filter also reads
        // manufacturer-name, product-name and serial-number.
        mProtocol = readInt(parser, "protocol");
    }

    private static int readInt(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.decode(value);
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<DeviceFilter>();
        XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(parser));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Bad filter xml throws here in this stub, while the library's getDeviceFilters logs
            // the parse error and returns the filters read so far.
            throw new IllegalStateException("bad device filter xml", e);
        } finally {
            parser.close();
        }
        return filters;
    }

    private boolean matches(int clazz, int subclass, int protocol) {
        return (mClass == -1 || mClass == clazz)
                && (mSubclass == -1 || mSubclass == subclass)
                && (mProtocol == -1 || mProtocol == protocol);
    }

    public boolean matches(UsbDevice device) {
        if (mVendorId != -1 && device.getVendorId() != mVendorId) return false;
        if (mProductId != -1 && device.getProductId() != mProductId) return false;
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) return true;
        }
        return false;
    }
}

// Stand-in for the platform: a list is about to create the reader of its rows; a plugin may give its own.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListDataProviderArgs extends EventObject {

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    /** The reader a plugin gives; the stand-in's lists have only their own, so none. */
    public Object getListDataProvider() {
        return null;
    }
}

// Stand-in for the platform: a list is about to create the reader of its rows; a plugin may give its own.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListDataProviderArgs extends EventObject {

    private Object listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public Object getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(Object listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}

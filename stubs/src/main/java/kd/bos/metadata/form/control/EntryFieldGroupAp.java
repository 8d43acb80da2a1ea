// Stand-in for the platform: a group of column fields of an entry grid in a form's design metadata.
package kd.bos.metadata.form.control;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class EntryFieldGroupAp extends ContainerAp<Container> {

    @Override
    protected Container createRuntimeControl() {
        return new Container();
    }
}

// Stand-in for the platform: the filter panel of a report form's design metadata, holding field aps.
package kd.bos.metadata.report;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class ReportFilterAp extends ContainerAp<Container> {

    @Override
    protected Container createRuntimeControl() {
        return new Container();
    }
}

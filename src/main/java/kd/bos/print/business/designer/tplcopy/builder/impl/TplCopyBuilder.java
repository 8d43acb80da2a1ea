/*
 * Holds a source template metadata map and hands back the very same map from build, without any
 * change. The map can be set through the constructor or the setter; the last one set wins.
 */
package kd.bos.print.business.designer.tplcopy.builder.impl;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 打印模板元数据生成器（另存为:同单据）
 *
 */
public class TplCopyBuilder extends AbstractTplCopyBuilder {

    private static final Log logger = LogFactory.getLog(TplCopyBuilder.class);

    /**
     * 原打印模板元数据
     */
    private Map tplMetedata;

    public TplCopyBuilder(Map tplMetedata) {
        this.tplMetedata = tplMetedata;
    }

    /**
     * 创建打印模板元数据Map结构体
     *
     * @return 原打印模板元数据
     */
    @Override
    public Map build() {
        // The stored reference is returned as is, so later edits by the caller also change this
        // builder's map.
        return this.getOriTplMetedata();
    }

    public Map getOriTplMetedata() {
        return tplMetedata;
    }

    public void setOriTplMetedata(Map oriTplMetedata) {
        this.tplMetedata = oriTplMetedata;
    }
}

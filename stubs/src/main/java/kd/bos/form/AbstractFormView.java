// Stand-in for the platform: the view of an opened form; runs its plugins and keeps, readable, what it tells the client.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.ClientProxy;
import kd.bos.host.FormDefinition;
import kd.bos.host.FormHost;
import kd.bos.host.FormModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;

/**
 * A view is opened by {@link FormHost}: {@link #init} makes the model, page cache, controls and plugins,
 * {@link #open} raises the opening events in the platform's order. The host's actions (click, item
 * click, custom event, operation, confirm answer, upload, F7, closing a child) raise the plugin events;
 * a {@link KDBizException} thrown by a plugin during an action is shown as a message, as the client would.
 */
public abstract class AbstractFormView implements IFormView {

    private static final Log LOG = LogFactory.getLog(AbstractFormView.class);

    protected FormShowParameter formShowParameter;

    protected FormDefinition definition;

    protected IDataModel model;

    protected AbstractFormView parentView;

    protected final List<IFormPlugin> plugins = new ArrayList<>();

    private final PageCache pageCache = new PageCache();

    private final ClientProxy clientProxy = new ClientProxy();

    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final Set<String> gotControls = new HashSet<>();

    private final List<String> notifications = new ArrayList<>();

    private final List<String> messages = new ArrayList<>();

    private final List<String> openedUrls = new ArrayList<>();

    private final List<String> downloads = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final Map<String, Boolean> visibleStates = new HashMap<>();

    private final Map<String, Boolean> enableStates = new HashMap<>();

    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    private final Map<String, Object[]> confirms = new HashMap<>();

    private AbstractFormView lastChildView;

    private String f7Field;

    private Object returnData;

    private boolean closed;

    /** Makes model, page cache, controls and plugins of the form. */
    public void init(FormShowParameter parameter, FormDefinition definition, AbstractFormView parentView) {
        this.formShowParameter = parameter;
        this.definition = definition;
        this.parentView = parentView;
        if (parameter.getPageId() == null) {
            parameter.setPageId(Long.toHexString(System.nanoTime()) + Integer.toHexString(System.identityHashCode(this)));
        }
        if (parentView != null) {
            parameter.setParentPageId(parentView.getPageId());
        }
        this.model = new FormModel(definition.getEntityType(), this);
        for (Control control : definition.createControls()) {
            indexControl(control);
        }
        definition.getHiddenControls().forEach(key -> visibleStates.put(key, false));
        for (String className : definition.getConfig().getPlugins()) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + className + " of form " + definition.getConfig().getFormId(), e);
            }
        }
        SessionManager.getCurrent().register(this);
    }

    /** The opening events: initialize, registerListener, afterCreateNewData, beforeBindData, afterBindData. */
    public void open() {
        EventObject e = new EventObject(this);
        firePlugins(IFormPlugin::initialize);
        firePlugins(p -> p.registerListener(e));
        ((FormModel) model).createNewData();
        firePlugins(p -> p.afterCreateNewData(new EventObject(model)));
        firePlugins(p -> p.beforeBindData(e));
        firePlugins(p -> p.afterBindData(e));
    }

    public void firePlugins(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Runs a host action; a business exception is shown as a message, as the platform does. */
    protected void act(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            messages.add(e.getMessage());
        }
    }

    private void indexControl(Control control) {
        control.setView(this);
        controls.put(control.getKey().toLowerCase(Locale.ROOT), control);
        if (control instanceof Container) {
            for (Control item : ((Container) control).getItems()) {
                gotControls.remove(item.getKey().toLowerCase(Locale.ROOT));
                indexControl(item);
            }
        }
    }

    // ---- IFormView

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public ClientProxy getClientProxy() {
        return clientProxy;
    }

    /**
     * A control of the form. When a key is first asked for, the plugins may give another control in
     * onGetControl (also for a key the form does not know); it is kept from then on. Null if none.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        String lowerKey = key.toLowerCase(Locale.ROOT);
        Control control = controls.get(lowerKey);
        if (!gotControls.contains(lowerKey)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            args.setControl(control);
            firePlugins(p -> p.onGetControl(args));
            control = args.getControl();
            if (control != null) {
                gotControls.add(lowerKey);
                indexControl(control);
            }
        }
        return (T) control;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) clientProxy;
        }
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        return null;
    }

    @Override
    public void createControlIndex(List<Control> controls) {
        for (Control control : controls) {
            gotControls.remove(control.getKey().toLowerCase(Locale.ROOT));
            indexControl(control);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        controlMetadata.put(key, config);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibleStates.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enableStates.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enableStates.put(key + "#" + row, enable);
        }
    }

    /**
     * Opens the child form the same way as a root form; its custom params pass through JSON as the
     * platform serializes show parameters. The child opens in its own request, so its failure is
     * shown as a message and this view's request goes on.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams())));
        try {
            lastChildView = FormHost.open(parameter, this);
        } catch (RuntimeException e) {
            LOG.error(e);
            messages.add(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the form; a form shown with a close callback tells the parent's plugin. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().unregister(this);
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (parentView != null && callBack != null && callBack.getPlugin() != null) {
            parentView.act(() -> callBack.getPlugin().closedCallBack(
                    new ClosedCallBackEvent(parentView, callBack.getActionId(), returnData)));
        }
    }

    /** Runs an operation: beforeDoOperation (cancelable), the operation's own work, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        firePlugins(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = operate.execute();
        firePlugins(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public void showPictureView(String[] urls, int activeIndex) {
        Map<String, Object> param = new HashMap<>();
        param.put("urls", urls);
        param.put("activeIndex", activeIndex);
        clientProxy.addAction("showPictureView", param);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(detail == null ? message : message + "\n" + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    /** Shown as a message; the answer comes through {@link #answerConfirm}. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        showMessage(message, detail, null);
        if (listener != null) {
            confirms.put(listener.getCallBackId(), new Object[]{listener, customValue});
        }
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    // ---- what the client was told

    public List<String> getNotifications() {
        return notifications;
    }

    /** Messages, confirms and business errors, in order. */
    public List<String> getMessages() {
        return messages;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public AbstractFormView getLastChildView() {
        return lastChildView;
    }

    /** Visibility set by key; keys never set are absent. */
    public Map<String, Boolean> getVisibleStates() {
        return visibleStates;
    }

    /** Enabled state set by key ("key#row" for a row). */
    public Map<String, Boolean> getEnableStates() {
        return enableStates;
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- host actions

    public void click(String key) {
        act(() -> getControl(key).click());
    }

    /** An item of the (first) toolbar with item listeners; then its operation, if any. */
    public void itemClick(String itemKey, String operationKey) {
        act(() -> {
            Control toolbar = controls.values().stream().filter(Control::hasItemClickListeners).findFirst().orElse(null);
            if (toolbar != null) {
                toolbar.itemClick(itemKey, operationKey);
            }
            if (operationKey != null && !operationKey.isEmpty()) {
                invokeOperation(operationKey);
            }
        });
    }

    public void customEvent(String key, String eventName, String args) {
        act(() -> firePlugins(p -> p.customEvent(new CustomEventArgs(getControl(key), key, eventName, args))));
    }

    public void doOperation(String operationKey) {
        act(() -> invokeOperation(operationKey));
    }

    /** Answers the confirm shown with this callback id. */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        Object[] confirm = confirms.remove(callBackId);
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[0];
        act(() -> listener.getPlugin().confirmCallBack(
                new MessageBoxClosedEvent(this, callBackId, result, (String) confirm[1])));
    }

    public void upload(String controlKey, Object[] urls) {
        act(() -> ((AttachmentPanel) getControl(controlKey)).upload(urls));
    }

    /**
     * The client clicked the F7 button of a basedata field: the lookup list of the field's entity opens
     * (after beforeF7Select); {@link #pickF7Row} answers it.
     */
    public void clickF7(String fieldKey) {
        act(() -> {
            f7Field = fieldKey;
            showForm(((BasedataEdit) getControl(fieldKey)).createF7Parameter());
        });
    }

    /** The client picked the row with this primary key in the open F7 list: it sets the field, the list closes. */
    public void pickF7Row(Object pk) {
        act(() -> {
            ListView list = (ListView) lastChildView;
            list.selectRows(pk);
            model.setValue(f7Field, list.getSelectedRows().get(0).getPrimaryKeyValue());
            list.close();
        });
    }

    /** The last child form returns the data and closes. */
    public void closeChild(Object returnData) {
        lastChildView.returnDataToParent(returnData);
        lastChildView.close();
    }
}

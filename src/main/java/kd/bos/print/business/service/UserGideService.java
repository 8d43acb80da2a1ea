package kd.bos.print.business.service;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * Which guides of the print designer the current user has finished ("0" the designer's guide, "1"
 * the grid's), kept in the user's settings.
 */
public class UserGideService {

    private static final String SETTING_KEY = "bos_printdesigner_guide_";

    private UserGideService() {
    }

    public static boolean isFinishGuide(String guideType) {
        return "true".equals(UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), SETTING_KEY + guideType));
    }

    public static void finishGuide(String guideType) {
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), SETTING_KEY + guideType, "true");
    }
}

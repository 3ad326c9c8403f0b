package cms;

import com.obdaza.hola.cms.bean.ProcessControl;
import com.obdaza.hola.cms.bean.RuleListBean;

/**
 * What the CMS interceptors read of one notification, with the controls and general rule in
 * force when it came.
 */
public class AdRequest {
    public final String packageName;
    public final int flags;
    public final int importance;
    public final String channelId;
    public final String title;
    public final String bigTitle;
    public final String content;
    public final String bigContent;
    public final String subText;
    public final String key;
    public final ProcessControl controlConfig;
    public final RuleListBean.GeneralRule ruleConfig;
    public final int algorithmControl;

    public AdRequest(String packageName, int flags, int importance, String channelId, String title,
                     String bigTitle, String content, String bigContent, String subText, String key,
                     ProcessControl controlConfig, RuleListBean.GeneralRule ruleConfig, int algorithmControl) {
        this.packageName = packageName;
        this.flags = flags;
        this.importance = importance;
        this.channelId = channelId;
        this.title = title;
        this.bigTitle = bigTitle;
        this.content = content;
        this.bigContent = bigContent;
        this.subText = subText;
        this.key = key;
        this.controlConfig = controlConfig;
        this.ruleConfig = ruleConfig;
        this.algorithmControl = algorithmControl;
    }
}

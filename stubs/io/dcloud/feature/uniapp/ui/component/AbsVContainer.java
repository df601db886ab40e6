// Stand-in for the uni-app host (DCloud), which loads this plug-in on a phone: only what the plug-in and its host call.
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}

package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.HtmlFullScreenFragment54;

/**
 * The 54kf customer-service desk, any desk address other than the SDK's own, full screen with the
 * title it is given; back goes through the desk's pages, then closes it.
 */
public class CustomerServiceFragment54 extends HtmlFullScreenFragment54 {
}

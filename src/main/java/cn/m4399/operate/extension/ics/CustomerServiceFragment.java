package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.HtmlFullScreenFragment54;

/**
 * The SDK's own customer-service desk (an address under {@code https://m.sdk-api.example/openapiv2/}),
 * full screen with the title it is given; back goes through the desk's pages, then closes it.
 */
public class CustomerServiceFragment extends HtmlFullScreenFragment54 {
}

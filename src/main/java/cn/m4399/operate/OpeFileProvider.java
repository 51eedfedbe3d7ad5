/*
 * Empty subclass of the support library FileProvider, adding no behavior.
 */
package cn.m4399.operate;

public class OpeFileProvider extends android.support.v4.content.FileProvider {
}

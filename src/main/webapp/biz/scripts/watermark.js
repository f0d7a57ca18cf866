/*
 * 工号水印。global.properties 中 watermark.open=true 时，BizPage 在已登录员工的页面 body 结束前加入脚本
 * _waterMarkInit，它执行
 *   $.style($.fn.wade && $.fn.wade < 5 ? document.body : document.documentElement, "background-image",
 *           "url(<watermark.static.path><工号><watermark.suffix>?v=<登录日志号>)");
 * 即把静态服务器上该员工的水印图片设为页面背景（$.fn.wade 是前台框架的版本）。页面没有引入前台框架时，
 * 本脚本提供 $.style（设置元素的样式）和 $.fn，页面在 head 中引入它。
 */
(function (window) {
    var $ = window.$ = window.$ || {};
    $.fn = $.fn || {};
    if (typeof $.style != 'function') {
        $.style = function (elem, name, value) {
            var prop = name.replace(/-([a-z])/g, function (all, letter) {
                return letter.toUpperCase();
            });
            if (value === undefined) {
                return elem.style[prop];
            }
            elem.style[prop] = value;
        };
    }
})(window);

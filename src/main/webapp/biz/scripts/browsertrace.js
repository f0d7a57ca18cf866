/*
 * 浏览器跟踪（BizPage 在每个页面的 body 结束前引入）：
 * - 页面带有跟踪号时（web.trace.enable 打开，BizPage 写入 window.X_Trace_Id / X_Trace_BrowserId），
 *   页面加载完后把页面的开始、结束时间报告给 handler?clazz=...BrowserTraceHandler&method=trace；
 * - 页面脚本出错时，把错误报告给当前页面的 reportError 监听器（BizPage.reportError，记入 TL_M_ERROR_LOG）。
 */
(function () {

    var TRACE_HANDLER = 'com.valvalio.biz.view.handler.BrowserTraceHandler';

    function post(url, params) {
        var body = [];
        for (var name in params) {
            if (params.hasOwnProperty(name) && params[name] != null) {
                body.push(encodeURIComponent(name) + '=' + encodeURIComponent(params[name]));
            }
        }
        var xhr = new XMLHttpRequest();
        xhr.open('POST', url, true);
        xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
        xhr.send(body.join('&'));
    }

    function now() {
        return new Date().getTime();
    }

    // 当前页面名：service=page/<名字>，没有时是 Tapestry 的缺省页 Home
    function pageName() {
        var m = /[?&]service=page\/([^&#]+)/.exec(location.search);
        return m ? decodeURIComponent(m[1]) : 'Home';
    }

    var ua = navigator.userAgent, isIE = /MSIE |Trident\//.test(ua);
    var startTime = window.performance && performance.timing ? performance.timing.navigationStart : now();

    window.addEventListener('load', function () {
        if (!window.X_Trace_Id) {
            return;
        }
        post('handler', {
            clazz: TRACE_HANDLER,
            method: 'trace',
            traceId: window.X_Trace_Id,
            traceBrowserId: window.X_Trace_BrowserId,
            startTime: startTime,
            endTime: now(),
            status: document.readyState,
            isIE: String(isIE),
            ieVer: isIE ? (document.documentMode || '') : ''
        });
    });

    window.addEventListener('error', function (event) {
        if (!event.message) {
            return;
        }
        post('?service=page/' + encodeURIComponent(pageName()) + '&listener=reportError', {
            ajax: 'true',
            ERROR_ID: 'E' + now().toString(36) + Math.random().toString(36).substring(2, 10),
            ERROR_INFO: event.message + ' @ ' + (event.filename || location.href) + ':' + (event.lineno || 0)
                + ':' + (event.colno || 0)
        });
    });
})();

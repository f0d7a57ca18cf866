/*
 * 公告、消息和收藏菜单页面的脚本：
 * - Info.submit(form, next)：以 Ajax 方式（ajax=true）把表单提交到它的 action（页面的监听器），
 *   成功后转到 next，失败时在表单的 .message 中显示服务端的提示（如“消息主题不能为空！”）；
 * - Info.loadNotices(listId)：向 info.MessageHandler 的 loadMessage 取未读的公告和消息，
 *   列在 listId 元素中（进入页面时取一次，以后每分钟取一次）。
 */
var Info = (function () {

    function post(url, body, done) {
        var xhr = new XMLHttpRequest();
        xhr.open('POST', url, true);
        xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
        xhr.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
        xhr.onreadystatechange = function () {
            if (xhr.readyState != 4) {
                return;
            }
            var answer = null;
            try {
                answer = JSON.parse(xhr.responseText);
            } catch (e) {
                answer = null;
            }
            done(answer, xhr.status);
        };
        xhr.send(body);
    }

    function submit(form, next) {
        var message = form.querySelector('.message');
        var body = new URLSearchParams(new FormData(form));
        body.append('ajax', 'true');
        message.textContent = '';
        post(form.getAttribute('action'), body.toString(), function (answer, status) {
            if (answer && answer.context && answer.context.X_RESULTCODE == '0') {
                location.href = next;
            } else {
                message.textContent = answer && answer.context ? answer.context.X_RESULTINFO : '提交失败（HTTP ' + status + '）';
            }
        });
        return false;
    }

    function showNotices(list, answer) {
        list.innerHTML = '';
        if (!answer || !answer.context || answer.context.X_RESULTCODE != '0') {
            list.textContent = '未能取得未读通知';
            return;
        }
        var msgs = answer.data && answer.data.MSGS ? answer.data.MSGS : [];
        if (msgs.length == 0) {
            list.textContent = '没有未读的公告和消息';
            return;
        }
        for (var i = 0; i < msgs.length; i++) {
            // TYPE 002 公告，001 消息
            var bulletin = msgs[i].TYPE == '002';
            var item = document.createElement('li');
            var link = document.createElement('a');
            link.href = bulletin ? '?service=page/info.BulletinView&listener=queryBulletin&INFO_ID=' + encodeURIComponent(msgs[i].INFO_ID)
                : '?service=page/info.MessageView&listener=queryMessage&INFO_ID=' + encodeURIComponent(msgs[i].INFO_ID);
            link.textContent = (bulletin ? '[公告] ' : '[消息] ') + msgs[i].TOPIC;
            item.appendChild(link);
            list.appendChild(item);
        }
    }

    function loadNotices(listId) {
        var load = function () {
            post('?service=page/info.MessageHandler&listener=loadMessage', 'ajax=true', function (answer) {
                showNotices(document.getElementById(listId), answer);
            });
        };
        load();
        setInterval(load, 60000);
    }

    return { submit: submit, loadNotices: loadNotices };
})();

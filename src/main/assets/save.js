// Injected into the pan site by BaiduPanActivity: saves rapid-save files into the user's pan.
// Each result is reported back through the app's bridge: app.saveResult(success, name, error, finish).
function insertJquery() {
    if (!window.jQuery) {
        var script = document.createElement('script');
        script.src = 'https://code.jquery.com/jquery-3.6.0.min.js';
        document.head.appendChild(script);
    }
    return true;
}

// dir ends with "/"; link is {bdsToken, logId, md5, md5s, size, name}.
function saveFile(dir, link, finish) {
    $.ajax({
        url: '/api/rapidupload?bdstoken=' + encodeURIComponent(link.bdsToken) + '&logid=' + encodeURIComponent(link.logId),
        type: 'POST',
        dataType: 'json',
        data: {
            path: dir + link.name,
            'content-md5': link.md5,
            'slice-md5': link.md5s,
            'content-length': link.size,
            rtype: 0
        },
        success: function (result) {
            if (result.errno === 0) {
                app.saveResult(true, link.name, '', finish);
            } else {
                app.saveResult(false, link.name, 'errno:' + result.errno, finish);
            }
        },
        error: function (xhr) {
            app.saveResult(false, link.name, 'http:' + xhr.status, finish);
        }
    });
}

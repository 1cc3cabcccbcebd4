<script type="text/javascript">
// Injected at the top of every article page (ReimuUtil.parseDetail).
// The selected text for the "提取文件" action of the web view.
function getSelectionStr() {
    return window.getSelection().toString();
}
// Shows the hidden <pre> blocks and drops their tips; called by the app after the unlock.
function unlock() {
    var pres = document.getElementsByTagName('pre');
    for (var i = 0; i < pres.length; i++) pres[i].style.display = 'block';
    var tips = document.querySelectorAll('#tip');
    for (var j = 0; j < tips.length; j++) tips[j].style.display = 'none';
}
document.addEventListener('DOMContentLoaded', function () {
    // <pre> blocks stay hidden behind their tip until unlock().
    var pres = document.getElementsByTagName('pre');
    for (var i = 0; i < pres.length; i++) pres[i].style.display = 'none';
    // Images show the placeholder until their real source has loaded.
    var imgs = document.querySelectorAll('img[src_link]');
    for (var j = 0; j < imgs.length; j++) {
        (function (img) {
            var real = new Image();
            real.onload = function () { img.src = img.getAttribute('src_link'); };
            real.src = img.getAttribute('src_link');
        })(imgs[j]);
    }
});
</script>

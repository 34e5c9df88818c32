// Reports the page's audio and video events to the app's media diagnostic bridge.
(function () {
  if (window.__ppMediaDiag) return;
  window.__ppMediaDiag = true;
  var bridge = window.TalleVelMediaDiag || window.TalleVelAudioDiag;
  if (!bridge) return;
  var events = ['play', 'playing', 'pause', 'ended', 'error', 'stalled', 'waiting'];
  function watch(el) {
    if (el.__ppDiag) return;
    el.__ppDiag = true;
    events.forEach(function (name) {
      el.addEventListener(name, function () {
        try { bridge.log(name, (el.currentSrc || el.src || '') + ' @' + el.currentTime); } catch (e) {}
      });
    });
  }
  function scan() {
    var list = document.querySelectorAll('audio, video');
    for (var i = 0; i < list.length; i++) watch(list[i]);
  }
  scan();
  new MutationObserver(scan).observe(document.documentElement, { childList: true, subtree: true });
})();

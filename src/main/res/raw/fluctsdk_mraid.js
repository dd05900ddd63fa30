// MRAID for the SDK's banners. The ad calls window.mraid; the SDK answers through window.mraidbridge.
// Calls to the SDK go one at a time as mraid://<command>?<parameters>; the SDK ends each with
// nativeCallComplete. The SDK fills in the configuration below.
(function () {
  var config = %@;
  var listeners = {};
  var queue = [];
  var busy = false;
  var state = 'loading';
  var viewable = false;
  var exposure = 0;
  var supported = {};
  var env = {};
  var screenSize = {width: 0, height: 0};
  var maxSize = {width: 0, height: 0};
  var currentPosition = {x: 0, y: 0, width: 0, height: 0};
  var defaultPosition = {x: 0, y: 0, width: 0, height: 0};

  function next() {
    if (busy || queue.length === 0) return;
    busy = true;
    window.location.href = queue.shift();
  }

  function call(command, params) {
    var query = [];
    for (var key in params) query.push(encodeURIComponent(key) + '=' + encodeURIComponent(params[key]));
    queue.push('mraid://' + command + (query.length ? '?' + query.join('&') : ''));
    next();
  }

  function fire(event, args) {
    var list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) list[i].apply(null, args);
  }

  window.mraidbridge = {
    nativeCallComplete: function () { busy = false; next(); },
    setScreenSize: function (w, h) { screenSize = {width: w, height: h}; },
    setMaxSize: function (w, h) { maxSize = {width: w, height: h}; },
    setCurrentPosition: function (x, y, w, h) { currentPosition = {x: x, y: y, width: w, height: h}; fire('sizeChange', [w, h]); },
    setDefaultPosition: function (x, y, w, h) { defaultPosition = {x: x, y: y, width: w, height: h}; },
    setEnv: function (runtimeId, runtimeVersion, creativeId, ssl, test) {
      env = {runtimeId: runtimeId, runtimeVersion: runtimeVersion, creativeId: creativeId, ssl: ssl, test: test};
    },
    setSupports: function (sms, tel, calendar, storePicture, inlineVideo) {
      supported = {sms: sms, tel: tel, calendar: calendar, storePicture: storePicture, inlineVideo: inlineVideo};
    },
    setState: function (s) { state = s; fire('stateChange', [s]); },
    setIsViewable: function (v) { viewable = v; fire('viewableChange', [v]); },
    setExposure: function (percent) { exposure = percent; fire('exposureChange', [percent, null, null]); },
    notifyReadyEvent: function () { fire('ready', []); }
  };

  window.mraid = {
    getVersion: function () { return '3.0'; },
    getState: function () { return state; },
    getPlacementType: function () { return 'inline'; },
    isViewable: function () { return viewable; },
    getExposure: function () { return exposure; },
    getScreenSize: function () { return screenSize; },
    getMaxSize: function () { return maxSize; },
    getCurrentPosition: function () { return currentPosition; },
    getDefaultPosition: function () { return defaultPosition; },
    getConfig: function () { return config; },
    getEnv: function () { return env; },
    supports: function (feature) { return !!supported[feature]; },
    addEventListener: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
      call('addEventListener', {event: event});
    },
    removeEventListener: function (event, listener) {
      var list = listeners[event] || [];
      for (var i = list.length - 1; i >= 0; i--) if (!listener || list[i] === listener) list.splice(i, 1);
    },
    open: function (url) { call('open', {url: url}); },
    playVideo: function (url) { call('playVideo', {url: url}); }
  };
})();

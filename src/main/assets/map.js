// Stand-in for the map provider's renderer and its searches (not rebuilt). Shared part of the three
// map pages: a full-window canvas without map tiles that draws, in
// longitude and latitude, what the app sends, and the bridge with WBMapView. Messages come in as
// WebViewJavascriptBridge._handleMessageFromObjC("<json {key, value}>") and go out as
// alert('%@:////' + JSON.stringify({key, value})). Handshake: onload -> initparams -> mapload.
var M = {
	on: {},		// message handlers by key; each page adds its own
	lay: {},	// overlays by name, each a list of items drawn in order:
			// point {lng, lat, r, c, t(label), sq(square), tap(), press()}, path {path, c, w, dash},
			// circle {lng, lat, m(metres), c}
	focus: null,	// points the view fits (null: everything drawn), span: least extent in metres
	span: 1000,
	pan: [0, 0],
	touch: true,	// enabletouch: moving the map and long press on the map
	param: {},
	city: '',
	convs: 0	// conversions asked for, naming each one's callback
};

M.send = function (key, value) {
	alert('%@:////' + JSON.stringify(value === undefined ? {key: key} : {key: key, value: value}));
};

// Returns nothing: a value returned to a javascript: URL would replace the page.
window.WebViewJavascriptBridge = {
	_handleMessageFromObjC: function (s) {
		var m = JSON.parse(s), f = M.on[m.key];
		if (f) {
			f(m.value);
			M.draw();
		}
	}
};

M.on.initparams = function (v) {
	M.param = v;
	M.city = v.city;
	M.send('mapload');
};
M.on.setcity = function (v) {
	M.city = v;
};
M.on.enabletouch = function (v) {
	M.touch = v;
};
M.on.reset = function () {
	M.lay = {};
	M.focus = null;
};

// Metres between two {lng, lat}.
M.dist = function (a, b) {
	var k = Math.PI / 180, x = (b.lng - a.lng) * k * Math.cos((a.lat + b.lat) * k / 2), y = (b.lat - a.lat) * k;
	return Math.sqrt(x * x + y * y) * 6371000;
};

// The points that hold a list of items (a circle by its bounding corners).
M.pts = function (items) {
	var r = [];
	items.forEach(function (it) {
		if (it.path)
			r = r.concat(it.path);
		else if (it.m) {
			var d = it.m / 111320, e = d / Math.cos(it.lat * Math.PI / 180);
			r.push({lng: it.lng - e, lat: it.lat - d}, {lng: it.lng + e, lat: it.lat + d});
		} else
			r.push(it);
	});
	return r;
};
M.all = function () {
	var r = [];
	for (var n in M.lay)
		r = r.concat(M.pts(M.lay[n]));
	return r;
};
// The "me" overlay: a point at p with its label, in a circle of the given metres when above 0.
M.me = function (p, metres, label) {
	M.lay.me = [{lng: p.lng, lat: p.lat, r: 6, c: '#39f', t: label}];
	if (metres > 0)
		M.lay.me.unshift({lng: p.lng, lat: p.lat, m: metres, c: '#39f'});
};
// Raw GPS fixes [{lng, lat}] to map points: the map provider's coordinate service (answering as a
// script) converts them in one batch, then f gets the points in order (a fix itself where no answer came).
M.conv = function (ps, f) {
	var s = document.createElement('script'), n = 'conv' + ++M.convs;
	M[n] = function (r) {
		delete M[n];
		f(ps.map(function (p, i) {
			return r && r[i] && !r[i].error ? {lng: +atob(r[i].x), lat: +atob(r[i].y)} : p;
		}));
		M.draw();
	};
	s.onerror = function () {
		M[n](null);
	};
	s.src = 'http://api.map.baidu.com/ag/coord/convert?from=0&to=4&mode=1&x=' + ps.map(function (p) {
		return p.lng;
	}).join(',') + '&y=' + ps.map(function (p) {
		return p.lat;
	}).join(',') + '&callback=M.' + n;
	document.body.appendChild(s);
};
M.show = function (pts, span) {
	M.focus = pts;
	M.span = span || 1000;
	M.pan = [0, 0];
};

// Centre and scale (pixels per degree of latitude) that fit the focus points in 80% of the window.
M.view = function () {
	var pts = M.focus || M.all(), x0 = 180, x1 = -180, y0 = 90, y1 = -90;
	pts.forEach(function (p) {
		x0 = Math.min(x0, p.lng); x1 = Math.max(x1, p.lng);
		y0 = Math.min(y0, p.lat); y1 = Math.max(y1, p.lat);
	});
	if (!pts.length)
		x0 = x1 = y0 = y1 = 0;
	var lat = (y0 + y1) / 2, k = Math.cos(lat * Math.PI / 180), least = M.span / 111320;
	return {lng: (x0 + x1) / 2, lat: lat, k: k,
		s: Math.min(M.w * 0.8 / Math.max((x1 - x0) * k, least), M.h * 0.8 / Math.max(y1 - y0, least))};
};
M.xy = function (p) {
	var v = M.v;
	return [M.w / 2 + (p.lng - v.lng) * v.k * v.s + M.pan[0], M.h / 2 - (p.lat - v.lat) * v.s + M.pan[1]];
};
M.ll = function (x, y) {
	var v = M.v;
	return {lng: +(v.lng + (x - M.w / 2 - M.pan[0]) / (v.k * v.s)).toFixed(6),
		lat: +(v.lat - (y - M.h / 2 - M.pan[1]) / v.s).toFixed(6)};
};

M.draw = function () {
	var g = M.g, dpr = window.devicePixelRatio || 1;
	M.w = innerWidth;
	M.h = innerHeight;
	M.cv.width = M.w * dpr;
	M.cv.height = M.h * dpr;
	g.setTransform(dpr, 0, 0, dpr, 0, 0);
	g.fillStyle = '#eef0e6';
	g.fillRect(0, 0, M.w, M.h);
	g.font = '12px sans-serif';
	M.v = M.view();
	for (var n in M.lay)
		M.lay[n].forEach(function (it) {
			g.strokeStyle = g.fillStyle = it.c || '#36c';
			g.beginPath();
			if (it.path) {
				g.lineWidth = it.w || 4;
				g.setLineDash(it.dash ? [8, 6] : []);
				it.path.forEach(function (p) {
					var q = M.xy(p);
					g.lineTo(q[0], q[1]);
				});
				g.stroke();
				g.setLineDash([]);
				return;
			}
			var q = M.xy(it), r = it.m ? it.m / 111320 * M.v.s : it.r || 6;
			if (it.sq)
				g.rect(q[0] - r, q[1] - r, 2 * r, 2 * r);
			else
				g.arc(q[0], q[1], r, 0, 2 * Math.PI);
			g.globalAlpha = it.m ? 0.15 : 1;
			g.fill();
			g.globalAlpha = 1;
			g.lineWidth = 1;
			if (!it.m)
				g.strokeStyle = '#333';
			g.stroke();
			if (it.t) {
				g.fillStyle = '#222';
				g.fillText(it.t, q[0] + r + 3, q[1] + 4);
			}
		});
	g.font = '16px sans-serif';
	g.fillStyle = '#222';
	g.fillText(M.city || '', 10, 24);
};

// The item with a tap or press action nearest to (x, y), within its radius and 12 pixels.
M.hit = function (x, y) {
	var best = null, bd = 1e9;
	for (var n in M.lay)
		M.lay[n].forEach(function (it) {
			if (!it.tap && !it.press)
				return;
			var q = M.xy(it), d = Math.sqrt((q[0] - x) * (q[0] - x) + (q[1] - y) * (q[1] - y));
			if (d < (it.r || 6) + 12 && d < bd) {
				bd = d;
				best = it;
			}
		});
	return best;
};

// kind 'tap' or 'press' (held 600 ms): an item's own action, otherwise the page's M.tap(lnglat) or,
// when touch is enabled, M.press(lnglat).
M.act = function (kind, x, y) {
	var it = M.hit(x, y);
	if (it) {
		if (it[kind])
			it[kind]();
	} else if (M[kind] && (kind == 'tap' || M.touch))
		M[kind](M.ll(x, y));
	M.draw();
};

(function () {
	var cv = M.cv = document.createElement('canvas'), down = null;
	document.body.style.margin = '0';
	document.body.style.overflow = 'hidden';
	cv.style.cssText = 'display:block;width:100vw;height:100vh;touch-action:none';
	document.body.appendChild(cv);
	M.g = cv.getContext('2d');
	cv.onpointerdown = function (e) {
		var d = down = {x: e.clientX, y: e.clientY, pan: M.pan.slice()};
		d.timer = setTimeout(function () {
			d.done = true;
			M.act('press', d.x, d.y);
		}, 600);
	};
	cv.onpointermove = function (e) {
		var d = down;
		if (!d || d.done)
			return;
		var dx = e.clientX - d.x, dy = e.clientY - d.y;
		if (d.moved || dx * dx + dy * dy > 100) {
			d.moved = true;
			clearTimeout(d.timer);
			if (M.touch) {
				M.pan = [d.pan[0] + dx, d.pan[1] + dy];
				M.draw();
			}
		}
	};
	cv.onpointerup = cv.onpointercancel = function (e) {
		var d = down;
		down = null;
		if (!d)
			return;
		clearTimeout(d.timer);
		if (e.type == 'pointerup' && !d.done && !d.moved)
			M.act('tap', d.x, d.y);
	};
	window.onresize = M.draw;
	window.addEventListener('load', function () {
		M.draw();
		M.send('onload');
	});
})();

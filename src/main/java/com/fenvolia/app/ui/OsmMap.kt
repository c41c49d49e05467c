/*
 * Shows listings as price pins on a Leaflet/OpenStreetMap page inside a WebView embedded in
 * Compose. Listings with coordinates are serialized to JSON and baked into one HTML string, and
 * the page groups them into clusters by zoom level. A compact signature of ids, coordinates,
 * prices and the user position decides when that HTML is rebuilt and reloaded, with the WebView
 * tag holding the last loaded signature. Tapping a single pin calls openListing on the JavaScript
 * object registered as "Fenvolia", and onOpen is reassigned to the remembered bridge on every
 * recomposition.
 */
package com.fenvolia.app.ui

import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.fenvolia.app.data.Listing
import com.fenvolia.app.data.listingCover
import com.fenvolia.app.data.money
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Карта на OpenStreetMap (Leaflet) в штатном WebView.
 * Клик по балуну открывает товар.
 */
@Composable
fun OsmListingsMap(
    listings: List<Listing>,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
    myLat: Double = 0.0,
    myLng: Double = 0.0,
) {
    // Перестраиваем HTML только при изменении набора точек или моей геопозиции.
    val signature = listings.joinToString("|") { "${it.id}:${it.lat}:${it.lng}:${it.pricePerDay}:${it.currency}" } +
        ";" + myLat + "," + myLng
    // The HTML is rebuilt only when the signature string changes, so fields left out of it, such
    // as title, boosted or cover, do not trigger a rebuild by themselves.
    val html = remember(signature) { buildMapHtml(listings, myLat, myLng) }
    // One bridge instance survives recompositions and stays attached to the WebView, while its
    // callback is replaced each time so a tap reaches the latest onOpen.
    val bridge = remember { MapJsBridge() }.also { it.onOpen = onOpen }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                // The page cannot draw anything without JavaScript, because both Leaflet and the
                // pin logic run as scripts.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                webChromeClient = WebChromeClient()
                webViewClient = WebViewClient()
                // The page script calls window.Fenvolia.openListing(id) under this exact name.
                addJavascriptInterface(bridge, "Fenvolia")
                // A signature always contains ";", so it never equals this empty tag and the first
                // update always loads the page.
                tag = ""
            }
        },
        update = { webView ->
            if (webView.tag != signature) {
                // The tag is stored before loading, so later recompositions with the same
                // signature skip the reload.
                webView.tag = signature
                // The page loads Leaflet and tiles over https, and this base URL gives the inline
                // document an https origin instead of a blank one.
                webView.loadDataWithBaseURL(
                    "https://www.openstreetmap.org/",
                    html,
                    "text/html",
                    "utf-8",
                    null
                )
            } else {
                // When the same page is kept, Leaflet is told to measure its container again in
                // case the layout size changed. Errors are swallowed if the map does not exist
                // yet.
                webView.evaluateJavascript("try{if(window.map)map.invalidateSize()}catch(e){}", null)
            }
        },
    )
}

// Точки около (0, 0) считаем незаданными координатами.
private fun hasPin(lat: Double, lng: Double): Boolean = abs(lat) > 0.01 || abs(lng) > 0.01

private fun buildMapHtml(listings: List<Listing>, myLat: Double, myLng: Double): String {
    val pins = JSONArray()
    // Listings within 0.01 of (0, 0) on both axes get no pin, and the page filters again for
    // finite coordinates.
    listings.filter { hasPin(it.lat, it.lng) }.forEach { l ->
        pins.put(
            JSONObject()
                .put("id", l.id)
                .put("title", l.title)
                .put("lat", l.lat)
                .put("lng", l.lng)
                .put("price", money(l.pricePerDay, l.currency))
                .put("boosted", l.boosted)
                .put("cover", listingCover(l))
        )
    }
    // "</" becomes "<\/" so that a title such as "</script>" cannot close the inline script early,
    // and JSON reads "\/" back as "/", so the values stay the same.
    val pinsJson = pins.toString().replace("</", "<\\/")
    // Kotlin Double formatting yields a JavaScript literal such as [55.7,37.6], or null when there
    // is no usable position, and the page then draws no "you are here" marker.
    val me = if (hasPin(myLat, myLng)) "[$myLat,$myLng]" else "null"
    // syncPins clears all markers and buckets points on a grid whose cell size in degrees depends
    // on zoom. At zoom 8 the cell is 0.45, so latitude 55.75 gives a key part of round(123.9) =
    // 124. Each bucket shows one marker at the average of its points, and clicking it zooms in by
    // 2, up to 16. At zoom 13 and above every point stands alone. The initial view is the user
    // position at zoom 14 if there are no pins, or the single pin at zoom 14. Otherwise it fits
    // all pins, with maxZoom 3 when more than 12 pins span over 8 degrees on both axes.
    return """
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8"/>
<meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1"/>
<link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css"/>
<style>
  html, body, #map { height: 100%; margin: 0; background: #e6eaed; }
  .leaflet-container { font-family: system-ui, sans-serif; }
  .price-pin {
    background: #0b2545; color: #fff; border-radius: 999px; padding: 5px 9px;
    font-size: 11px; font-weight: 700; border: 2px solid #fff;
    box-shadow: 0 4px 12px rgba(11,37,69,.16); white-space: nowrap;
  }
  .price-pin.boost { background: #0c7f76; }
  .cluster-pin {
    width: 36px; height: 36px; border-radius: 50%; background: #0b2545; color: #fff;
    font-size: 12px; font-weight: 800; border: 2px solid #fff;
    display: flex; align-items: center; justify-content: center;
    box-shadow: 0 4px 12px rgba(11,37,69,.22);
  }
  .me-pin {
    width: 16px; height: 16px; border-radius: 50%; background: #0c7f76;
    border: 3px solid #fff; box-shadow: 0 0 0 6px rgba(12,127,118,.22);
  }
</style>
</head>
<body>
<div id="map"></div>
<script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
<script>
const items = $pinsJson;
const me = $me;
const map = L.map('map', { zoomControl: true, scrollWheelZoom: true });
window.map = map;
L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png', {
  attribution: '&copy; OpenStreetMap',
  maxZoom: 19
}).addTo(map);

function pin(item) {
  const cls = item.boosted ? 'price-pin boost' : 'price-pin';
  return L.divIcon({
    className: '',
    html: '<div class="' + cls + '">' + item.price + '</div>',
    iconSize: [72, 28],
    iconAnchor: [36, 14]
  });
}
function clusterIcon(n) {
  return L.divIcon({
    className: '',
    html: '<div class="cluster-pin">' + n + '</div>',
    iconSize: [36, 36],
    iconAnchor: [18, 18]
  });
}
function clusterCell(zoom) {
  if (zoom >= 13) return 0;
  if (zoom >= 10) return 0.08;
  if (zoom >= 7) return 0.45;
  if (zoom >= 5) return 2;
  if (zoom >= 3) return 10;
  return 24;
}
const pts = items.filter(i => Number.isFinite(i.lat) && Number.isFinite(i.lng) && (Math.abs(i.lat) > 0.01 || Math.abs(i.lng) > 0.01));
let markers = [];
function syncPins() {
  markers.forEach(m => m.remove());
  markers = [];
  const zoom = map.getZoom();
  const cell = clusterCell(zoom);
  const groups = [];
  if (cell === 0) {
    pts.forEach(p => groups.push({ lat: p.lat, lng: p.lng, items: [p] }));
  } else {
    const buckets = {};
    pts.forEach(p => {
      const key = Math.round(p.lat / cell) + ':' + Math.round(p.lng / cell);
      (buckets[key] = buckets[key] || []).push(p);
    });
    Object.keys(buckets).forEach(k => {
      const bunch = buckets[k];
      const lat = bunch.reduce((s, i) => s + i.lat, 0) / bunch.length;
      const lng = bunch.reduce((s, i) => s + i.lng, 0) / bunch.length;
      groups.push({ lat: lat, lng: lng, items: bunch });
    });
  }
  groups.forEach(c => {
    if (c.items.length === 1) {
      const item = c.items[0];
      const marker = L.marker([item.lat, item.lng], { icon: pin(item), title: item.title }).addTo(map);
      const open = () => {
        if (window.Fenvolia && Fenvolia.openListing) Fenvolia.openListing(item.id);
      };
      marker.on('click', open);
      const el = marker.getElement();
      if (el) {
        el.addEventListener('pointerup', function(e) { e.preventDefault(); e.stopPropagation(); open(); });
      }
      markers.push(marker);
    } else {
      const marker = L.marker([c.lat, c.lng], { icon: clusterIcon(c.items.length) }).addTo(map);
      marker.on('click', function() { map.setView([c.lat, c.lng], Math.min(zoom + 2, 16)); });
      markers.push(marker);
    }
  });
}
if (me) {
  L.marker(me, {
    icon: L.divIcon({ className: '', html: '<div class="me-pin"></div>', iconSize: [16, 16], iconAnchor: [8, 8] }),
    title: 'Вы здесь',
    zIndexOffset: 800
  }).addTo(map);
}

if (me && pts.length === 0) map.setView(me, 14);
else if (pts.length === 1 && !me) map.setView([pts[0].lat, pts[0].lng], 14);
else if (pts.length > 0) {
  const bounds = pts.map(p => [p.lat, p.lng]);
  if (me) bounds.push(me);
  const lats = pts.map(p => p.lat);
  const lngs = pts.map(p => p.lng);
  const worldwide = pts.length > 12 && Math.max.apply(null, lats) - Math.min.apply(null, lats) > 8 && Math.max.apply(null, lngs) - Math.min.apply(null, lngs) > 8;
  map.fitBounds(bounds, { padding: [40, 40], maxZoom: worldwide ? 3 : 14 });
} else {
  map.setView([55.752, 37.591], 12);
}
map.on('zoomend', syncPins);
syncPins();
setTimeout(() => map.invalidateSize(), 160);
</script>
</body>
</html>
""".trimIndent()
}

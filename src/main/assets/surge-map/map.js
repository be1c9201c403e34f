// The city surge map: the chosen tariff's points as coefficient labels on OpenStreetMap tiles.
// CitySurgeActivity calls renderPoints with the relay's answer and focusPoint with a point's name.
var map = L.map('map').setView([55.75, 37.62], 11);
L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png', {
  maxZoom: 18,
  attribution: '&copy; <a href="https://www.openstreetmap.org/copyright">OpenStreetMap</a>'
}).addTo(map);
var layer = L.layerGroup().addTo(map);
var markers = {};

// Grey without a value, then green, amber and red as the coefficient grows.
function color(value) {
  if (value === null) return '#5b6676';
  return value >= 2 ? '#c0392b' : value >= 1.5 ? '#d68910' : value > 1 ? '#1e8449' : '#2e4053';
}

function renderPoints(data) {
  layer.clearLayers();
  markers = {};
  var bounds = [];
  (data.points || []).forEach(function (point) {
    if (typeof point.lat !== 'number' || typeof point.lon !== 'number') return;
    var value = typeof point.coefficient === 'number' ? point.coefficient : null;
    var text = value === null ? '—' : '×' + value.toFixed(2).replace('.', ',');
    var label = document.createElement('div');
    label.className = 'coef';
    label.style.background = color(value);
    label.textContent = text;
    var marker = L.marker([point.lat, point.lon], {
      icon: L.divIcon({className: '', html: label.outerHTML, iconSize: [64, 34]})
    }).bindPopup(document.createTextNode(point.name || ''));
    marker.addTo(layer);
    markers[point.name] = marker;
    bounds.push([point.lat, point.lon]);
  });
  if (bounds.length) map.fitBounds(bounds, {padding: [30, 30], maxZoom: 14});
}

function focusPoint(name) {
  var marker = markers[name];
  if (!marker) return;
  map.setView(marker.getLatLng(), 15);
  marker.openPopup();
}

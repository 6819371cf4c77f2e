/* Another language on the pages: i18n/<lang>.js (the dictionary I18n.java reads too) sets
   window.I18N; Arabic texts are swapped whole first, then by the phrases they hold, longest first.
   Quranic text stays as it is, as I18n.t keeps it, and so does what sits under translate="no"
   (the paintings' and the Majlis' own words). */
var DICT = null, PHRASES = [];
function tr(t) {
  if (!DICT || !/[\u0600-\u06FF]/.test(t) || /[\u06D6-\u06ED\u08F0-\u08FF\uFD3E\uFD3F]/.test(t)) return t;
  var w = DICT[t.trim()];
  if (w != null) return t.replace(t.trim(), w);
  for (var i = 0; i < PHRASES.length && /[\u0600-\u06FF]/.test(t); i++) t = t.split(PHRASES[i]).join(DICT[PHRASES[i]]);
  return t;
}
function translate(root) {
  if (!DICT) return;
  var w = document.createTreeWalker(root, NodeFilter.SHOW_TEXT), n;
  while ((n = w.nextNode())) if (!n.parentNode.closest('[translate="no"]')) n.nodeValue = tr(n.nodeValue);
  [].forEach.call(root.querySelectorAll('[placeholder]'), function (e) { e.placeholder = tr(e.placeholder); });
}
/** Loads the dictionary of language l from dir and, when it came, turns the page to it; then done. */
function useLang(dir, l, done) {
  var sc = document.createElement('script');
  sc.src = dir + l + '.js';
  sc.onload = sc.onerror = function () {
    DICT = window.I18N || null;
    if (DICT) {
      PHRASES = Object.keys(DICT).filter(function (k) { return k.length >= 4; }).sort(function (a, b) { return b.length - a.length; });
      document.documentElement.dir = (l === 'ur' || l === 'fa') ? 'rtl' : 'ltr';
      document.documentElement.lang = l;
    }
    done();
  };
  document.head.appendChild(sc);
}
/** The phone pages take the phone's own language when the TV serves its dictionary, else Arabic. */
function phoneLang() {
  var l = (navigator.language || '').toLowerCase().split('-')[0];
  if (l && l !== 'ar') useLang('/i18n/', l, function () { translate(document.body); document.title = tr(document.title); });
}

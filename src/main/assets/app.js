'use strict';
// The music-lab page: drives the ZenvolixAndroid bridge and defines the callbacks MainActivity calls.
const $ = (id) => document.getElementById(id);
const show = (id, text) => { $(id).textContent = text; };

// Calls a bridge method; outside the app there is no bridge, so it says so and returns an empty string.
function call(name, ...args) {
  const bridge = window.ZenvolixAndroid;
  if (!bridge) { show('message', '이 화면은 멜로디 공방 앱 안에서 사용하세요.'); return ''; }
  return bridge[name](...args);
}
// Shows a message a bridge call returned, and tells whether there was one.
const refused = (text) => { if (text) show('message', text); return !!text; };
const state = (name) => JSON.parse(call(name) || '{}');
// Runs step every half second until it returns false.
function poll(step) { const timer = setInterval(() => { if (!step()) clearInterval(timer); }, 500); }
function play(id, url) { $(id).src = url; $(id).play().catch(() => {}); }
/**
 * Starts a recording through the bridge and, unless refused, shows its state with the given detail
 * until it is neither recording nor finishing; a ready recording goes on to ready.
 */
function follow(start, stateName, statusId, label, detail, ready) {
  if (refused(call(start)) || !window.ZenvolixAndroid) return;
  poll(() => {
    const record = state(stateName);
    show(statusId, record.error || `${record.ready ? label + ' 완료' : record.recording ? label + ' 중' : '마무리 중'}: ` +
      `${(record.seconds || 0).toFixed(1)}초${detail(record)}`);
    if (record.recording || record.finishing) return true;
    if (record.ready) ready(record);
    return false;
  });
}

// Live key shift.
const settings = () => JSON.stringify({
  key: +$('key').value, volume: +$('volume').value, vocalReduction: +$('vocalReduction').value,
  formants: $('formants').checked, muted: $('muted').checked,
});
for (const id of ['key', 'volume', 'vocalReduction', 'formants', 'muted']) {
  $(id).oninput = () => {
    if ($(id + 'Value')) show(id + 'Value', $(id).value);
    call('liveSettings', settings());
  };
}
$('liveStart').onclick = () => { show('liveStatus', '기기 소리 캡처 동의를 기다려요…'); call('startLive', settings(), $('bugs').checked); };
$('liveStop').onclick = () => call('stopLive');
window.zenvolixLiveStarted = (result) => {
  if (result.error) { show('liveStatus', result.error); return; }
  show('liveStatus', '실시간 키 변환을 시작했어요.');
  let seen = false;
  poll(() => {
    const live = state('liveState');
    if (live.error) { show('liveStatus', live.error); return false; }
    if (!live.active) { if (seen) show('liveStatus', '실시간 키 변환을 멈췄어요.'); return !seen; }
    seen = true;
    show('liveStatus', `변환 중: ${live.name || ''} 키 ${live.key}, 볼륨 ${live.volume}, 보컬 줄이기 ${live.vocalReduction}` +
      `${live.muted ? ', 음소거' : ''}, ${Math.round(live.seconds)}초, 최대 ${Math.round(live.peak * 100)}%`);
    return true;
  });
};

// Music recording.
let recorded = {};
$('recordStart').onclick = () => follow('startRecording', 'recordingState', 'recordStatus', '녹음', () => '', (record) => {
  recorded = record; play('recordSource', record.sourceUrl); $('recordLive').src = record.liveUrl;
});
$('recordStop').onclick = () => call('stopRecording');
$('saveSource').onclick = () => save(recorded.sourceUrl, '원음.wav');
$('saveLive').onclick = () => save(recorded.liveUrl, '키변환.wav');

// Chunked save: 33750 bytes make 45000 base64 characters, the most writeSave takes.
async function save(url, name) {
  if (!url) { show('saveStatus', '먼저 녹음을 마쳐 주세요.'); return; }
  let id = '';
  try {
    const bytes = new Uint8Array(await (await fetch(url)).arrayBuffer());
    id = call('beginSave', name, bytes.length);
    if (!id) throw new Error('저장을 시작하지 못했어요.');
    show('saveStatus', '저장할 곳을 고르세요…');
    for (let at = 0; at < bytes.length; at += 33750) {
      let text = '';
      const chunk = bytes.subarray(at, at + 33750);
      for (let i = 0; i < chunk.length; i += 8192) text += String.fromCharCode(...chunk.subarray(i, i + 8192));
      if (!call('writeSave', id, btoa(text))) throw new Error('파일을 쓰지 못했어요.');
    }
    call('finishSave', id);
  } catch (e) {
    if (id) call('abortSave', id);
    show('saveStatus', 'WAV 저장 실패: ' + e.message);
  }
}
window.zenvolixSaveResult = (result) => show('saveStatus', result.ok ? '저장했어요.' : result.error || '저장을 취소했어요.');

// Voice practice.
$('practiceStart').onclick = () => follow('startPractice', 'practiceState', 'practiceStatus', '연습 녹음',
  (practice) => `, ${practice.name || ''} 최대 ${Math.round((practice.peak || 0) * 100)}%`,
  (practice) => { play('practiceVoice', practice.voiceUrl); play('practiceBacking', practice.backingUrl); });
$('practiceStop').onclick = () => call('stopPractice');

// Capture test.
$('captureStart').onclick = () => { show('captureStatus', '기기 소리를 캡처하는 중…'); call('startCapture', $('bugs').checked); };
window.zenvolixCaptureResult = (result) => {
  if (result.error) { show('captureStatus', result.error); return; }
  show('captureStatus', `캡처 완료: 최대 ${Math.round(result.peak * 100)}%`);
  play('captureAudio', result.url);
};

// An audio file picked through the activity's chooser plays here.
$('file').onchange = () => { const file = $('file').files[0]; if (file) play('fileAudio', URL.createObjectURL(file)); };

// Page microphone; the activity stops it when the app goes to the background.
let microphone = null;
function stopMicrophone(text) {
  if (microphone) microphone.getTracks().forEach((track) => track.stop());
  microphone = null;
  show('mic', '마이크 켜기');
  show('micStatus', text);
}
$('mic').onclick = async () => {
  if (microphone) { stopMicrophone('마이크를 껐어요.'); return; }
  try {
    if (!navigator.mediaDevices) throw new Error('이 화면에서는 마이크를 쓸 수 없어요.');
    microphone = await navigator.mediaDevices.getUserMedia({ audio: true });
    show('mic', '마이크 끄기');
    show('micStatus', '마이크가 켜져 있어요.');
  } catch (e) { stopMicrophone('마이크를 켜지 못했어요: ' + e.message); }
};
window.zenvolixMicBackground = () => { if (microphone) stopMicrophone('앱이 백그라운드로 가서 마이크를 껐어요.'); };

$('openBugs').onclick = () => call('openBugs');
$('openSoundAssistant').onclick = () => call('openSoundAssistant');
if (window.ZenvolixAndroid) show('version', 'v' + call('version'));

// The messages PALClient sends and receives, with just the fields it reads; the Java classes are
// generated at build time.
namespace java pal.TECS

struct UserTextFeedback { 1: string content }
struct SystemInfo { 1: string content }
struct UserSentiment { 1: string content }
struct Behaviour { 1: string textToSpeak }
struct LowLevelExecuteCommand { 1: string textToSpeak }
struct PushRequest { 1: list<list<string>> data }
struct PullResponse { 1: list<list<string>> data }
struct Interpretation { 1: string da }
struct InterpretationResult { 1: list<Interpretation> interpretations }
struct JSONPayload { 1: string data }
struct JSONPushRequest { 1: list<JSONPayload> data }
struct JSONPullResponse { 1: list<JSONPayload> data }

// The Android part of the build, run by gmavenplus in `initialize`:
//  1. walks the POMs from the roots in the properties android.compile / android.test (highest version wins,
//     each POM's dependencyManagement aligning its own group, packaging deciding aar or jar), since Maven alone
//     can't: AndroidX POMs name AAR-only artifacts without <type>aar</type> and leave versions out;
//  2. unpacks each AAR under target/aar and hands its jars to Maven as resolved artifacts;
//  3. compiles the resources with aapt, pinned to the ids of the app's R.java, into target/resources.ap_
//     plus the libraries' R classes, and points Robolectric at them.
import groovy.xml.XmlSlurper
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.resolution.ArtifactRequest

def system = session.container.lookup(RepositorySystem)
def target = new File(project.build.directory)
def base = project.basedir

def fetch = { String g, String a, String v, String ext ->
    def request = new ArtifactRequest(new org.eclipse.aether.artifact.DefaultArtifact(g, a, ext, v),
            project.remoteProjectRepositories, null)
    system.resolveArtifact(session.repositorySession, request).artifact.file
}
// "[1.2]" or "[1.0,2.0)" -> the lowest version the range allows.
def clean = { String v -> v ? v.replaceAll(/[\[\]()]/, '').split(',')[0].trim() ?: null : null }
def unzip = { File zip, File dest ->
    new java.util.zip.ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def out = new File(dest, e.name)
            out.parentFile.mkdirs()
            out.bytes = z.getInputStream(e).bytes
        }
    }
}
def newer = { String a, String b -> new ComparableVersion(a) > new ComparableVersion(b) }

def poms = [:]
def readPom
readPom = { String g, String a, String v ->
    def key = "$g:$a:$v"
    if (poms[key]) return poms[key]
    def x = new XmlSlurper().parse(fetch(g, a, v, 'pom'))
    def props = [:], mgmt = [:]
    if (x.parent.artifactId.text()) {
        def p = readPom(x.parent.groupId.text(), x.parent.artifactId.text(), x.parent.version.text())
        props.putAll(p.props); mgmt.putAll(p.mgmt)
    }
    props['project.version'] = v; props['project.groupId'] = g
    x.properties.'*'.each { props[it.name()] = it.text() }
    def sub = { String s -> s.replaceAll(/\$\{([^}]+)\}/) { m, k -> props[k] ?: m } }
    def own = [:]
    x.dependencyManagement.dependencies.dependency.each { d ->
        def ga = sub(d.groupId.text()) + ':' + sub(d.artifactId.text())
        def dv = clean(sub(d.version.text()))
        if (d.scope.text() == 'import') mgmt.putAll(readPom(*ga.split(':'), dv).mgmt)
        else { mgmt[ga] = dv; own[ga] = dv }
    }
    def deps = x.dependencies.dependency.findAll {
        !(it.scope.text() in ['test', 'provided', 'system']) && it.optional.text() != 'true'
    }.collect { d ->
        def ga = sub(d.groupId.text()) + ':' + sub(d.artifactId.text())
        [ga, clean(sub(d.version.text())) ?: mgmt[ga]]
    }
    poms[key] = [props: props, mgmt: mgmt, own: own, deps: deps, packaging: x.packaging.text() ?: 'jar']
}

// 1. The graph.
def pinned = project.dependencyManagement?.dependencies?.collectEntries { ["$it.groupId:$it.artifactId", it.version] } ?: [:]
def chosen = [:], scopes = [:], floors = [:], queue = []
def want = { String ga, String v, String scope ->
    if (!v) return
    if (floors[ga] && newer(floors[ga], v)) v = floors[ga]
    if (pinned[ga]) v = pinned[ga]
    def changed = false
    if (!chosen[ga] || newer(v, chosen[ga])) { chosen[ga] = v; changed = true }
    if (scopes[ga] != 'compile' && scopes[ga] != scope) { scopes[ga] = scope; changed = true }
    if (changed) queue << ga
}
['compile', 'test'].each { scope ->
    project.properties["android.$scope"].trim().split(/\s+/).each { want(it.substring(0, it.lastIndexOf(':')), it.substring(it.lastIndexOf(':') + 1), scope) }
    while (queue) {
        def ga = queue.pop()
        def (g, a) = ga.split(':')
        def pom = readPom(g, a, chosen[ga])
        // Gradle's constraints: a module's POM aligns the other modules of its group (and their -android parts).
        pom.own.findAll { oga, ov -> oga.startsWith(g + ':') && ov }.each { oga, ov ->
            [oga, oga + '-android'].each { m ->
                if (!floors[m] || newer(ov, floors[m])) {
                    floors[m] = ov
                    if (chosen[m]) want(m, ov, scopes[m])
                }
            }
        }
        pom.deps.each { dga, dv -> want(dga, dv, scopes[ga]) }
    }
}

// 2. The jars, and the AARs unpacked.
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def artifacts = new LinkedHashSet(project.artifacts)
def libraries = []
chosen.each { ga, v ->
    def (g, a) = ga.split(':')
    def packaging = readPom(g, a, v).packaging
    if (packaging == 'pom') return
    def jars = []
    if (packaging == 'aar') {
        def dir = new File(target, "aar/$a-$v")
        if (!dir.exists()) unzip(fetch(g, a, v, 'aar'), dir)
        if (new File(dir, 'classes.jar').exists()) jars << new File(dir, 'classes.jar')
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jars << it }
        libraries << dir
    } else {
        try { jars << fetch(g, a, v, 'jar') } catch (e) { log.warn("No jar for $ga:$v") }
    }
    jars.eachWithIndex { jar, i ->
        def artifact = new DefaultArtifact(g, a, v, scopes[ga], 'jar', i ? "lib$i" : null, handler)
        artifact.file = jar
        artifacts << artifact
    }
}
project.setResolvedArtifacts(artifacts)

// 3. Resources. Library folders that aapt1 (framework-res of API 29) refuses are dropped or mended.
def res = []
def packages = []
libraries.each { dir ->
    def r = new File(dir, 'res')
    if (!r.exists()) return
    r.eachDir { if ((it.name =~ /-v(\d+)/).find { m -> m[1].toInteger() > 29 }) it.deleteDir() }
    r.eachFileRecurse { f ->
        if (f.name.endsWith('.xml')) {
            def text = f.text
            def fixed = text.replaceAll(/<id name=/, '<item type="id" name=').readLines()
                    .findAll { !it.contains('name="android:lStar"') }.join('\n')
            if (fixed != text) f.text = fixed
        }
    }
    res << r
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0) packages << new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
}
// The app's resources, each pinned to the id that R.java gives it.
def appRes = new File(target, 'res')
appRes.deleteDir()
new File(base, 'src/main/res').eachFileRecurse { f ->
    def out = new File(appRes, f.path.substring(base.path.length() + 14))
    f.directory ? out.mkdirs() : (out.bytes = f.bytes)
}
def ids = [:]
(new File(base, 'src/main/java/org/pelmevex/app/R.java').text =~ /static final class (\w+) \{\s*private \w+\(\) \{\}([^}]*)\}/).each { m, type, body ->
    (body =~ /int (\w+) = (0x\w+);/).each { f, name, id -> ids["$type/$name"] = id }
}
def defined = [] as Set
appRes.eachDir { dir ->
    def type = dir.name.split('-')[0]
    dir.eachFile { f ->
        if (type != 'values') defined << "$type/${f.name.replaceFirst(/\..*/, '')}"
        else new XmlSlurper().parse(f).'*'.each { defined << "${it.name() == 'item' ? it.@type : it.name()}/${it.@name}".replace('.', '_') }
    }
}
def publics = defined.findAll { ids[it] }.collect {
    def (type, name) = it.split('/')
    def xmlName = type == 'style' ? name.replace('_', '.') : name
    "    <public type=\"$type\" name=\"$xmlName\" id=\"${ids[it]}\"/>"
}.sort()
new File(appRes, 'values/public.xml').text = "<resources>\n${publics.join('\n')}\n</resources>\n"

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', appRes.path]
res.each { cmd += ['-S', it.path] }
cmd += ['-J', gen.path, '--extra-packages', packages.unique().join(':'), '-F', new File(target, 'resources.ap_').path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
// The app's R is the given R.java; the generated one (under the application id's package) is dropped.
def appPackage = new XmlSlurper().parse(new File(base, 'src/main/AndroidManifest.xml')).@package.text()
new File(gen, appPackage.replace('.', '/') + '/R.java').delete()
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${new File(target, 'resources.ap_').path}\n" +
        "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
        "android_custom_package=org.pelmevex.app\n"
